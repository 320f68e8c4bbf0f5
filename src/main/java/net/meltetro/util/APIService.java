/*
 * Declares Retrofit endpoints that each POST a Gson JsonObject body and return a Call yielding a
 * JsonObject: a broadcast message, a chat-room mute setting and a business follow.
 */
package net.meltetro.util;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface APIService {

    // Blast message
    @POST("xun/business/broadcast")
    Call<JsonObject> sendBroadcast(@Body JsonObject broadcast);

    //mute the chat room
    @POST("/xun/user/setting/notification/chatroom/message/mute/update")
    Call<JsonObject> muteUpdate(@Body JsonObject data);

    //Business Follow
    @POST("/xun/business/follow")
    Call<JsonObject> followBusiness(@Body JsonObject data);

}
