package com.brivatro.weather.forecast.channel.base;

/**
 * Holds the attached view; getView is null before attachView and after detachView.
 */
public class BasePresenter<V extends MvpView> {
    private V view;

    public void attachView(V view) {
        this.view = view;
    }

    public void detachView() {
        view = null;
    }

    public V getView() {
        return view;
    }
}
