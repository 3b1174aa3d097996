/*
 * Static checks used as guards: handleSuccess parses a JSON reply into a HandleResult and accepts
 * it only when its error code is the text "200", while isEmpty and isNotEmpty judge emptiness by
 * runtime type.
 */
package cn.valvoto.i3pongtester.util;

import cn.valvoto.i3pongtester.model.HandleResult;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class UtilValidate {

    /**
     * @return 是否校验成功
     */
    public static boolean handleSuccess(String res) {
        if (res == null) {
            return false;
        }
        HandleResult handleResult = JSON.parseObject(res, HandleResult.class);
        // A parse that yields no object also counts as failure.
        if (handleResult == null) {
            return false;
        }
        // Codes compare as strings, so only the exact text "200" counts as success.
        if (!"200".equals(handleResult.getErrCode())) {
            return false;
        }
        return true;
    }


    public static boolean isEmpty(Object object) {
        if (object == null) {
            return (true);
        }
        // String is tested before the general CharSequence branch, so builders and other sequences
        // reach the later check.
        if (object instanceof String) {
            if (((String) object).length() == 0) {
                return (true);
            }
        } else if (object instanceof Collection) {
            if (((Collection) object).size() == 0) {
                return (true);
            }
        } else if (object instanceof Map) {
            if (((Map) object).size() == 0) {
                return (true);
            }
        } else if (object instanceof CharSequence) {
            if (((CharSequence) object).length() == 0) {
                return (true);
            }
        } else if (object instanceof Boolean) {
            return (false);
        } else if (object instanceof Number) {
            return (false);
        } else if (object instanceof Character) {
            return (false);
        } else if (object instanceof Date) {
            return (false);
        } else if (object instanceof Iterator<?>) {
            // An iterator is empty only when it has no next element; no element is consumed.
            return (!((Iterator<?>) object).hasNext());
        }
        // Any unmatched type, arrays included, is never treated as empty.
        return (false);
    }


    /**
     * For example, null, "" or an empty map give false here.
     */
    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }
}
