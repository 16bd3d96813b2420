/*
 * Declares the Retrofit endpoints the app reaches over HTTP. GET calls send their arguments as
 * query parameters, and POST calls send them as form-encoded fields. Where the access token is
 * sent, it travels as one of those parameters. Every call except getUserInfo answers with the
 * DevServiceBaseResponse envelope, whose data type differs per call. ChatApi drives four of these
 * calls (schedule check, edit, delete and schedule create) through the dev service client.
 */
package com.tormerex.sohacare2020.api;

import com.google.gson.JsonObject;
import com.tormerex.sohacare2020.model.chat.DevServiceBaseResponse;
import com.tormerex.sohacare2020.model.chat.MessageSearchResponse;
import com.tormerex.sohacare2020.model.chat.ScheduleMessageModel;
import com.tormerex.sohacare2020.model.chat.SearchTextResponse;
import com.tormerex.sohacare2020.mqtt.chat.model.conversation.ConversationModel;
import com.tormerex.sohacare2020.mqtt.member.model.MemberInfoModel;

import java.util.List;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/** Calls of the API server (RetrofitClient.create) and of the dev service (RetrofitClient.createDevService). */
public interface API {
    /**
     * Returns the unparsed body, so the caller reads the user JSON itself; it is also the one call
     * here that sends app_key.
     */
    @GET("user/info")
    Call<ResponseBody> getUserInfo(@Query("app_key") String appKey, @Query("access_token") String accessToken);

    @GET("user/point")
    Call<DevServiceBaseResponse<JsonObject>> getPoint(@Query("access_token") String accessToken);

    @GET("conversations")
    Call<DevServiceBaseResponse<List<ConversationModel>>> getConversations(@Query("access_token") String accessToken);

    /**
     * Pages a conversation's messages by create_time and type, with from and limit choosing the
     * window; the result carries next and pre beside the page.
     */
    @GET("message/search_page")
    Call<DevServiceBaseResponse<MessageSearchResponse>> getMessageSearch(@Query("create_time") Long create_time,
            @Query("conversation_id") String conversationID, @Query("type") int type, @Query("from") int from,
            @Query("limit") int limit);

    @GET("message/search")
    Call<DevServiceBaseResponse<List<SearchTextResponse>>> searchText(@Query("conversation_id") String conversationID,
            @Query("text") String text, @Query("access_token") String accessToken);

    /**
     * The raw DevServiceBaseResponse type leaves data untyped, and ChatApi reads only status and
     * message from it.
     */
    @FormUrlEncoded
    @POST("message/edit")
    Call<DevServiceBaseResponse> editMessage(@Field("message_id") String messageId, @Field("message") String message,
            @Field("access_token") String accessToken);

    @FormUrlEncoded
    @POST("message/delete")
    Call<DevServiceBaseResponse> deleteMessage(@Field("message_id") String messageId, @Field("access_token") String accessToken);

    /**
     * time is a long; ChatApi passes it in seconds, the same unit ScheduleMessageModel.time uses.
     */
    @FormUrlEncoded
    @POST("schedule/create")
    Call<DevServiceBaseResponse> scheduleMessage(@Field("conversation_id") String conversationID, @Field("user_id") String userId,
            @Field("message") String message, @Field("type") String type, @Field("time") long time,
            @Field("access_token") String accessToken);

    /**
     * data is a Boolean that ChatApi turns into true only when it is exactly TRUE.
     */
    @GET("schedule/check")
    Call<DevServiceBaseResponse<Boolean>> checkHasSchedule(@Query("conversation_id") String conversationID,
            @Query("user_id") String userId, @Query("access_token") String accessToken);

    @GET("schedule/list")
    Call<DevServiceBaseResponse<List<ScheduleMessageModel>>> getSchedules(@Query("conversation_id") String conversationID,
            @Query("user_id") String userId, @Query("access_token") String accessToken);

    @FormUrlEncoded
    @POST("schedule/delete")
    Call<DevServiceBaseResponse> deleteSchedule(@Field("id") String id, @Field("access_token") String accessToken);

    @GET("member/info")
    Call<DevServiceBaseResponse<MemberInfoModel>> getMemberInfo(@Query("conversation_id") String conversationID,
            @Query("access_token") String accessToken);

    @FormUrlEncoded
    @POST("member/nickname")
    Call<DevServiceBaseResponse> changeNickname(@Field("conversation_id") String conversationID,
            @Field("nick_name") String nickName, @Field("access_token") String accessToken);

    /**
     * chat_notification goes out as an int, the same type ConversationModel keeps for it.
     */
    @FormUrlEncoded
    @POST("conversation/setting")
    Call<DevServiceBaseResponse> updateChatSetting(@Field("conversation_id") String conversationID,
            @Field("chat_notification") int chatNotification, @Field("access_token") String accessToken);
}
