package org.ralmemex.form.authorization.web.authentication;

import java.security.PrivateKey;

import org.springframework.util.Assert;

/**
 * Stand-in for the maker's form sign-in module: the login endpoint's success handler, given the
 * transmission private key.
 */
public class LoginPageSuccessHandler extends LoginSuccessHandler {

    public LoginPageSuccessHandler(PrivateKey privateKey, String loginPageUri) {
        super(loginPageUri);
        Assert.notNull(privateKey, "privateKey不能为空值");
    }
}
