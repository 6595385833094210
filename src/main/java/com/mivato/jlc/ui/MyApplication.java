/*
 * Starts PreLoadX5Service from Application.onCreate, which Android runs before any activity of the
 * process is created.
 */
package com.mivato.jlc.ui;

import android.app.Application;
import android.content.Intent;

import com.mivato.jlc.logic.core.PreLoadX5Service;

/**
 * 自定义Application
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // 启动X5加载
        startPreloadService();
    }

    /**
     * 启动X5预加载服务
     */
    private void startPreloadService() {
        startService(new Intent(this, PreLoadX5Service.class));
    }
}
