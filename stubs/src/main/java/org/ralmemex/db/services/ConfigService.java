package org.ralmemex.db.services;

import java.io.Serializable;
import java.util.Base64;
import java.util.function.Supplier;

import org.apache.commons.lang3.SerializationUtils;
import org.ralmemex.db.object.spi.DataTable;

/**
 * Stand-in for the maker's framework: values kept in S_CONFIG under a key, serialized.
 */
public class ConfigService {

    private final TransactionService transactionService;

    public ConfigService(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    /**
     * The stored value, or the supplier's, saved first; the supplier runs only when the key is absent.
     */
    public <T extends Serializable> T getOrSaveConfig(String key, Supplier<T> supplier) {
        return transactionService.execute(context -> {
            DataTable dt = context.select("S_CONFIG", null, "CODE=?", key);
            if (dt.first()) {
                return SerializationUtils.deserialize(Base64.getDecoder().decode(dt.getString("CONTENT")));
            }
            T value = supplier.get();
            dt.insert();
            dt.setString("CODE", key);
            dt.setString("CONTENT", Base64.getEncoder().encodeToString(SerializationUtils.serialize(value)));
            context.save(dt);
            return value;
        });
    }
}
