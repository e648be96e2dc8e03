package com.quanotro.ia.installprereqs;

/**
 * Validates the database instance that will be used for ActiveVOS, using the
 * ActiveVOS database properties.
 */
public class DBConnectionAvosValidator extends DBConnectionValidator {
    @Override
    protected IASipDatabaseUtil getPropertiesHolder() {
        return new IAAVosDatabaseUtils();
    }
}
