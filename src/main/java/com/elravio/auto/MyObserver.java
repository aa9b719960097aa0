package com.elravio.auto;

import java.util.ArrayList;

public class MyObserver<T> {
    private T value;
    private final ArrayList<MyListener<T>> listeners = new ArrayList<MyListener<T>>();

    public void observe(MyListener<T> listener) {
        listeners.add(listener);
        notifyListeners(value);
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
        for (int index = 0; index < listeners.size(); index++){
            listeners.get(index).onValueChange(value);
        }
    }

    public T getValue(){
        return value;
    }
}
