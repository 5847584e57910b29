/*
 * Declares the backend HTTP endpoints as a Retrofit 1 interface. Each void method with a trailing
 * callback runs asynchronously and reports through that callback, while getLastCurrencyRatesSync
 * returns its Json result directly and blocks the caller. Most replies arrive as a Json envelope
 * that AppRunLaterCallback unwraps; the two @Streaming downloads deliver the raw Response to a
 * FileRunLaterCallback. RestServiceProxy wraps each of these calls.
 */
package uz.akfadealer.desktop.app.rest;

import java.util.List;
import java.util.Map;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.http.Streaming;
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

public interface RestService {

    /**
     * The query key is code while the Java parameter is named pinfl; getTerminal sends the same
     * four values to the second registration step.
     */
    @POST("/api/desktop/terminal/firstRegistration")
    void getDealer(@Query("code") String pinfl,
                   @Query("dealerCode") String dealerCode,
                   @Query("appVersion") String appVersion,
                   @Query("deviceName") String deviceName,
                   AppRunLaterCallback<Tdealer> callback);

    @POST("/api/desktop/terminal/secondRegistration")
    void getTerminal(@Query("code") String pinfl,
                     @Query("dealerCode") String dealerCode,
                     @Query("appVersion") String appVersion,
                     @Query("deviceName") String deviceName,
                     AppRunLaterCallback<Tterminal> callback);

    @POST("/api/desktop/block/change")
    void sendBlocked(@Query("blocked") boolean blocked,
                     AppRunLaterCallback<Boolean> callback);

    @POST("/api/desktop/block/check")
    void checkBlocked(AppRunLaterCallback<Boolean> callback);

    @POST("/api/desktop/versionUpdate/get")
    void appVersion(AppRunLaterCallback<AppVersion> callback);

    @POST("/api/desktop/sync/get")
    @Streaming
    void getSyncData(@Query("hasCurrency") boolean hasCurrency,
                     FileRunLaterCallback<Response> laterCallback);

    /**
     * Sent as multipart form parts, with the uploaded file as one part; the reply maps each
     * TableName to its CopyResult.
     */
    @Multipart
    @POST("/api/desktop/sync/upsert")
    void upsertSyncData(@Part("lastSyncedDate") String lastSyncedDate,
                        @Part("dataUUID") String dataUUID,
                        @Part("uploadFile") TypedFile uploadFile,
                        AppRunLaterCallback<Map<TableName, CopyResult>> laterCallback);

    /**
     * The version code travels as a query parameter and the file comes back as a streamed
     * Response.
     */
    @POST("/api/desktop/versionUpdate/download")
    @Streaming
    void downloadVersion(@Query("versionCode") String versionCode,
                         FileRunLaterCallback<Response> callback);

    @POST("/api/intg/sync/sendInvoiceToWMS")
    void sendInvoiceToWMS(@Body InvoiceDto invoiceDto,
                          AppRunLaterCallback<Boolean> callback);

    @POST("/api/intg/sync/checkProcessStatus")
    void checkProcessStatus(AppRunLaterCallback<List<InvoiceAdapter>> callback);

    /**
     * trIds is sent as the JSON request body, not as query parameters.
     */
    @POST("/api/intg/sync/done")
    void done(@Body List<Long> trIds,
              AppRunLaterCallback<Boolean> callback);

    @GET("/api/mobile/iq/order/get-Test")
    void getTestOrder(@Query("dealerId") Long dealerId,
                      AppRunLaterCallback<Order> callback);

    @GET("/api/desktop/order/list")
    void getOrders(@Query("dealerId") Long dealerId,
                   AppRunLaterCallback<List<Order>> callback);

    @GET("/api/desktop/order-item/getByOrderId")
    void getOrderItems(@Query("orderId") Long orderId,
                       AppRunLaterCallback<List<Order.Item>> callback);

    @GET("/api/desktop/sync/currency-rate")
    void getLastCurrencyRates(@Query("dealerId") Long dealerId,
                              AppRunLaterCallback<List<CurrencyRateDto>> callback);

    /**
     * Uses the same URL as getLastCurrencyRates, but without a callback Retrofit performs the
     * request on the calling thread and returns the parsed envelope.
     */
    @GET("/api/desktop/sync/currency-rate")
    Json<List<CurrencyRateDto>> getLastCurrencyRatesSync(@Query("dealerId") Long dealerId);

    @POST("/api/desktop/terminal/terminal-code-v2")
    void syncTerminalCodeV2(@Query("dealerId") Long dealerId,
                            @Query("terminalId") Long terminalId,
                            @Query("codeV2") String codeV2,
                            AppRunLaterCallback<Boolean> callback);
}
