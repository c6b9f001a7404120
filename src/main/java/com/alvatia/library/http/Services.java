/*
 * Declares the Retrofit endpoints the library calls, as methods that each return an unexecuted
 * Call for the caller to run synchronously or queue. Most post URL-encoded form fields to paths
 * relative to the base URL of the instance built by ServicesFactory, and replies are parsed by its
 * Gson converter into APIResponse wrappers. Two methods post JSON bodies to fcm/send, one streams
 * a download from an absolute URL, and one uploads a multipart form.
 */
package com.alvatia.library.http;

import com.alvatia.library.alarm.AlarmListModel;
import com.alvatia.library.db.ContactItem;
import com.alvatia.library.pojo.APIResponse;
import com.alvatia.library.pojo.RequestData;
import com.alvatia.library.pojo.RequestNotification;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface Services {
    @FormUrlEncoded
    @POST("register")
    Call<APIResponse<ContactItem>> register(@Field("request") String request);

    @FormUrlEncoded
    @POST("pushCall")
    Call<APIResponse> sendPushCall(@Field("caller_id") String callerId, @Field("caller_id_target") String opponentId,
                                   @Field("type") String type);

    @Headers({"Authorization: key=YOUR_FCM_SERVER_KEY", "Content-Type:application/json"})
    @POST("fcm/send")
    Call<ResponseBody> sendChatData(@Body RequestData body);

    @Headers({"Authorization: key=YOUR_FCM_SERVER_KEY", "Content-Type:application/json"})
    @POST("fcm/send")
    Call<ResponseBody> sendChatNotification(@Body RequestNotification body);

    @GET
    @Streaming
    Call<ResponseBody> downloadVideo(@Url String url);

    @Multipart
    @POST("createAlarm")
    Call<APIResponse<List<AlarmListModel>>> createAlarm(@Part("id_alarm") RequestBody idAlarm,
            @Part MultipartBody.Part file,
            @Part("msisdn") RequestBody msisdn,
            @Part("label") RequestBody label,
            @Part("year") RequestBody year,
            @Part("month") RequestBody month,
            @Part("date") RequestBody date,
            @Part("hour") RequestBody hour,
            @Part("minute") RequestBody minute,
            @Part("timeInMs") RequestBody timeInMs,
            @Part("repeat") RequestBody repeat);

    @FormUrlEncoded
    @POST("createAlarm")
    Call<APIResponse<List<AlarmListModel>>> createAlarmStock(
            @Field("request") String request
    );

    @FormUrlEncoded
    @POST("getListAlarm")
    Call<APIResponse<List<AlarmListModel>>> getListAlarm(
            @Field("msisdn") String msisdn
    );

    @FormUrlEncoded
    @POST("getDataSyncContact")
    Call<APIResponse<List<ContactItem>>> getContact(
            @Field("request") String request
    );

    @FormUrlEncoded
    @POST("deletetAlarm")
    Call<APIResponse> deleteAlarm(
            @Field("request") String request
    );
}
