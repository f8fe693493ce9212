/*
 * Abstracts how the in-app billing service is bound and how its interface is obtained from the
 * returned binder; implementations must be serializable.
 */
package com.ralnevan.global.android.bank.iab;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.billing.iab.service.IInAppBillingService;

import java.io.Serializable;

public interface IInAppBillingServiceFactory extends Serializable {
    public IInAppBillingService makeService(IBinder binder);
    public boolean bindService(Context ctx, ServiceConnection conn);
}
