/*
 * Wraps one mutable value so callees can replace or fill it for the caller to read back.
 */
package com.library.common;

/**
 * 模擬按Reference傳遞數值
 */

public class CallByRef<T> {

    private T ref;

    public CallByRef(T ref) {
        this.ref = ref;
    }

    /**
     * 設定值
     */
    public void set(T o) {
        ref = o;
    }

    /**
     * 設定陣列類型數值
     */
    public void setArray(T o, int newLen) {
        if (o == null) return;
        if (Utils.isArray(o)) {
            // ref must be a compatible array holding at least newLen elements.
            System.arraycopy(o, 0, ref, 0, newLen);
        }
    }

    /**
     * 取得值
     */
    public T get() {
        return ref;
    }

}
