/*
 * Callback that receives each value pushed by MyObserver.
 */
package com.elravio.auto;

public interface MyListener<T>{
    void onValueChange(T newVal);
}
