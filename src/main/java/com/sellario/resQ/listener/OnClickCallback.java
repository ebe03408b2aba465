/*
 * Callback that passes a clicked item to a listener as an untyped Object.
 */
package com.sellario.resQ.listener;

public interface OnClickCallback {

    public void onClickList(Object value);
}
