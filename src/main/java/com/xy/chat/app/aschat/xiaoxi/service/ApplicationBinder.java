/*
 * Binder holding the Service that created it, so a client in the same process can reach that
 * service object directly.
 */
package com.xy.chat.app.aschat.xiaoxi.service;

import android.app.Service;
import android.os.Binder;

public class ApplicationBinder extends Binder {

    private Service service;

    public ApplicationBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }

}
