/*
 * Stand-in for the platform: the validators' results of an operation, by caption.
 */
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

public class ValidateResultCollection {

    private final Map<String, ValidateResult> validateErrors = new LinkedHashMap<>();

    public void addValidateError(String caption, ValidateResult result) {
        validateErrors.put(caption, result);
    }

    public Map<String, ValidateResult> getValidateErrors() {
        return validateErrors;
    }
}
