/*
 * Holds one value and pushes it to every registered listener on each setValue, and once to each
 * listener as it subscribes.
 */
package com.elravio.auto;

import java.util.ArrayList;

public class MyObserver<T> {
    private T value;
    private final ArrayList<MyListener<T>> listeners = new ArrayList<MyListener<T>>();

    public void observe(MyListener<T> listener) {
        listeners.add(listener);
        // A new listener is called at once with the current value, which is null before the first
        // setValue; adding the same listener twice makes it fire twice per change.
        listener.onValueChange(value);
    }

    public void stopObserve(MyListener<T> listener) {
        listeners.remove(listener);
    }

    public void stopObserveAll() {
        listeners.clear();
    }

    public void setValue(T value){
        this.value = value;
        notifyListeners(value);
    }

    private void notifyListeners(T value){
        // A copy, as a listener may stop observing while it is notified.
        for (MyListener<T> listener : new ArrayList<>(listeners)){
            listener.onValueChange(value);
        }
    }

    public T getValue(){
        return value;
    }
}
