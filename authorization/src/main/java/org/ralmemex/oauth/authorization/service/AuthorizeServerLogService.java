package org.ralmemex.oauth.authorization.service;

/**
 * 授权命令操作的日志记录服务
 */
public interface AuthorizeServerLogService {

    /**
     * 记录授权日志
     * @param userSessionIdentity 用户会话标识
     * @param remoteAddress 远程客户端ip地址
     * @param host 服务端主机信息
     * @param userId 用户标识
     * @param clientId 已注册的客户端标识
     * @param scopes 客户端给定的权限范围
     * @param redirectUri 客户机重定向uri
     */
    void logAuthorization(String userSessionIdentity, String remoteAddress, String host, Object userId, String clientId,
                          String scopes, String redirectUri);

}
