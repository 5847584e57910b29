/*
 * Guards each asynchronous RestService call so that only one request per method is in flight at a
 * time. Every method owns a fixed slot in methodInUse and hands the slot index and array to the
 * callback through injectMethodInfo. It then atomically flips the slot from false to true and
 * sends the request, or calls callback.reject() without sending when the slot is already true.
 * getLastCurrencyRatesSync bypasses the slots and turns a bad envelope into an exception.
 */
package uz.akfadealer.desktop.app.rest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import retrofit.client.Response;
import retrofit.mime.TypedFile;

import uz.akfadealer.common.util.copy.CopyResult;
import uz.akfadealer.desktop.app.dto.CurrencyRateDto;
import uz.akfadealer.desktop.app.dto.Order;
import uz.akfadealer.desktop.app.entity.AppVersion;
import uz.akfadealer.desktop.app.entity.Tdealer;
import uz.akfadealer.desktop.app.entity.Tterminal;
import uz.akfadealer.desktop.app.model.intg.InvoiceAdapter;
import uz.akfadealer.desktop.app.model.intg.InvoiceDto;
import uz.akfadealer.desktop.common.util.Json;
import uz.akfadealer.desktop.common.util.TableName;

public class RestServiceProxy {

    /**
     * Holds one flag per slot index, true while that method's request is marked as running; the
     * same array is handed to every callback passed in.
     */
    private final AtomicBoolean[] methodInUse;
    private final RestService service;

    /**
     * Static factory equivalent to the constructor.
     */
    public static RestServiceProxy from(RestService service) {
        return new RestServiceProxy(service);
    }

    public RestServiceProxy(RestService service) {
        this.service = service;
        // There are 77 slots, but only indices 0, 1, 21, 22, 28, 33–38 and 42–46 are used here.
        // Any new method needs its own unused index below 77, or the array access throws
        // ArrayIndexOutOfBoundsException.
        methodInUse = new AtomicBoolean[77];
        // Every slot starts false, so the first call to each method is sent.
        for (int i = 0; i < methodInUse.length; i++) {
            methodInUse[i] = new AtomicBoolean(false);
        }
    }

    public void getDealer(String pinfl,
                          String dealerCode,
                          String appVersion,
                          String deviceName,
                          AppRunLaterCallback<Tdealer> callback) {
        // The callback receives the slot before the check, so it holds the index even when the
        // call ends in reject.
        callback.injectMethodInfo(0, methodInUse);
        // compareAndSet is atomic, so if two threads call getDealer together only one sees false
        // and sends. The other, or any call made while slot 0 is still true, goes to reject and so
        // to laterReject.
        if (methodInUse[0].compareAndSet(false, true))
            service.getDealer(pinfl, dealerCode,appVersion,deviceName, callback);
        else
            callback.reject();
    }

    public void getTerminal(String pinfl,
                            String dealerCode,
                            String appVersion,
                            String deviceName,
                            AppRunLaterCallback<Tterminal> callback) {
        callback.injectMethodInfo(1, methodInUse);
        if (methodInUse[1].compareAndSet(false, true))
            service.getTerminal(pinfl, dealerCode,appVersion,deviceName, callback);
        else
            callback.reject();
    }

    public void sendBlocked(boolean blocked, AppRunLaterCallback<Boolean> callback) {
        callback.injectMethodInfo(21, methodInUse);
        if (methodInUse[21].compareAndSet(false, true))
            service.sendBlocked(blocked, callback);
        else
            callback.reject();
    }

    public void checkBlocked(AppRunLaterCallback<Boolean> callback) {
        callback.injectMethodInfo(22, methodInUse);
        if (methodInUse[22].compareAndSet(false, true))
            service.checkBlocked(callback);
        else
            callback.reject();
    }

    public void appVersion(AppRunLaterCallback<AppVersion> callback) {
        callback.injectMethodInfo(28, methodInUse);
        if (methodInUse[28].compareAndSet(false, true))
            service.appVersion(callback);
        else
            callback.reject();
    }

    /**
     * Always requests currency data by passing true for hasCurrency.
     */
    public void getSyncData(FileRunLaterCallback<Response> callback) {
        callback.injectMethodInfo(33, methodInUse);
        if (methodInUse[33].compareAndSet(false, true))
            service.getSyncData(true,callback);
        else
            callback.reject();
    }

    public void upsertSyncData(String lastSyncedDate,
                               String dataUUID,
                               TypedFile uploadFile,
                               AppRunLaterCallback<Map<TableName, CopyResult>> callback) {
        callback.injectMethodInfo(34, methodInUse);
        if (methodInUse[34].compareAndSet(false, true))
            service.upsertSyncData(lastSyncedDate,dataUUID,uploadFile,callback);
        else
            callback.reject();
    }

    /**
     * appVersion is forwarded as the versionCode query value.
     */
    public void downloadVersion(String appVersion,
                                FileRunLaterCallback<Response> callback) {
        callback.injectMethodInfo(35, methodInUse);
        if (methodInUse[35].compareAndSet(false, true))
            service.downloadVersion(appVersion,callback);
        else
            callback.reject();
    }


    /**
     * Slots 36–38 give the invoice integration calls one flag each, so sendInvoiceToWMS,
     * checkProcessStatus and done may run alongside each other but not alongside themselves.
     */
    public void sendInvoiceToWMS(InvoiceDto invoiceDto,
                                 AppRunLaterCallback<Boolean> callback) {
        callback.injectMethodInfo(36, methodInUse);
        if (methodInUse[36].compareAndSet(false, true))
            service.sendInvoiceToWMS(invoiceDto,callback);
        else
            callback.reject();
    }

    public void checkProcessStatus(AppRunLaterCallback<List<InvoiceAdapter>> callback) {
        callback.injectMethodInfo(37, methodInUse);
        if (methodInUse[37].compareAndSet(false, true))
            service.checkProcessStatus(callback);
        else
            callback.reject();
    }

    public void done(List<Long> trIds, AppRunLaterCallback<Boolean> callback) {
        callback.injectMethodInfo(38, methodInUse);
        if (methodInUse[38].compareAndSet(false, true))
            service.done(trIds,callback);
        else
            callback.reject();
    }


    public void getTestOrder(Long dealerId, AppRunLaterCallback<Order> callback) {
        callback.injectMethodInfo(42, methodInUse);
        if (methodInUse[42].compareAndSet(false, true))
            service.getTestOrder(dealerId, callback);
        else
            callback.reject();
    }

    public void getOrders(Long dealerId, AppRunLaterCallback<List<Order>> callback) {
        callback.injectMethodInfo(43, methodInUse);
        if (methodInUse[43].compareAndSet(false, true))
            service.getOrders(dealerId, callback);
        else
            callback.reject();
    }

    public void getOrderItems(Long orderId, AppRunLaterCallback<List<Order.Item>> callback) {
        callback.injectMethodInfo(44, methodInUse);
        if (methodInUse[44].compareAndSet(false, true))
            service.getOrderItems(orderId, callback);
        else
            callback.reject();
    }

    public void getLastCurrencyRates(Long dealerId, AppRunLaterCallback<List<CurrencyRateDto>> callback) {
        callback.injectMethodInfo(45, methodInUse);
        if (methodInUse[45].compareAndSet(false, true))
            service.getLastCurrencyRates(dealerId, callback);
        else
            callback.reject();
    }

    /**
     * Runs on the caller's thread with no slot check, so concurrent calls are not rejected. A null
     * envelope, isSuccess false (with the server msg as message) and a null obj each throw
     * RuntimeException instead of reaching a callback.
     */
    public List<CurrencyRateDto> getLastCurrencyRatesSync(Long dealerId) {
        Json<List<CurrencyRateDto>> res = service.getLastCurrencyRatesSync(dealerId);
        if (res == null) {
            throw new RuntimeException("404 - Not found");
        }
        if (!res.isSuccess()) {
            throw new RuntimeException(res.getMsg());
        }
        if (res.getObj() == null) {
            // Unlike the asynchronous path, a missing obj is reported as "Empty response" rather
            // than "404 – Not found."
            throw new RuntimeException("Empty response");
        }
        return res.getObj();
    }

    /**
     * terminalSid is sent as the terminalId query value; slot 46 is the highest index in use.
     */
    public void syncTerminalCodeV2(Long dealerId, Long terminalSid, String codeV2,
                                   AppRunLaterCallback<Boolean> callback) {
        callback.injectMethodInfo(46, methodInUse);
        if (methodInUse[46].compareAndSet(false, true))
            service.syncTerminalCodeV2(dealerId, terminalSid, codeV2, callback);
        else
            callback.reject();
    }
}
