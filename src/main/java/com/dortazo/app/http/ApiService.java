package com.dortazo.app.http;

import com.dortazo.app.http.models.request.CheckAuthentication;
import com.dortazo.app.http.models.request.SendContactsRequest;
import com.dortazo.app.http.models.response.BlockUserResponse;
import com.dortazo.app.http.models.response.BlockedUsersResponse;
import com.dortazo.app.http.models.response.DigitsVerifyResponse;
import com.dortazo.app.http.models.response.EditUserResponse;
import com.dortazo.app.http.models.response.Friends;
import com.dortazo.app.http.models.response.MultiContactsResponse;
import com.dortazo.app.http.models.response.MutualContactsResponse;
import com.dortazo.app.http.models.response.PossibleNumbersResponse;
import com.dortazo.app.http.models.response.RequestsResponse;
import com.dortazo.app.http.models.response.SearchUsersResponse;
import com.dortazo.app.http.models.response.SendChatMessageResponse;
import com.dortazo.app.http.models.response.SendRequestResponse;
import com.dortazo.app.http.models.response.Users;
import com.dortazo.app.models.DialNumber;
import com.dortazo.app.models.Match;

import java.util.List;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface ApiService {

    @GET("getAccountKitInfo")
    Call<ApiResponse<EditUserResponse>> getAccountKitInfo();

    @Multipart
    @POST("createProfile")
    Call<ApiResponse<DigitsVerifyResponse>> createProfile(@Part("deviceId") RequestBody deviceId, @Part("number") RequestBody number,
                                                          @Part("hash") RequestBody hash, @Part("countryCode") RequestBody countryCode,
                                                          @Part("name") RequestBody name, @Part("job") RequestBody job,
                                                          @Part("email") RequestBody email, @Part("gender") RequestBody gender,
                                                          @Part("birthdate") RequestBody birthdate, @Part("image") RequestBody image);

    @Multipart
    @POST("updateUser")
    Call<ApiResponse<EditUserResponse>> updateUser(@Part("id") RequestBody id, @Part("userCode") RequestBody userCode,
                                                   @Part("name") RequestBody name, @Part("job") RequestBody job,
                                                   @Part("email") RequestBody email, @Part("imageRemoved") RequestBody imageRemoved,
                                                   @Part("gender") RequestBody gender, @Part("birthdate") RequestBody birthdate,
                                                   @Part("image") RequestBody image);

    @GET("getUser")
    Call<ApiResponse<Users>> getUser(@Query("userId") long userId, @Query("dialCode") int dialCode, @Query("number") long number);

    @GET("getMutualContacts")
    Call<ApiResponse<MutualContactsResponse>> getMutualContacts(@Query("userId") long userId);

    @POST("deleteUser")
    Call<ApiResponse<BaseResponse>> deleteUser();

    @GET("lookupContact")
    Call<ApiResponse<Match>> lookupContact(@Query("countryCode") int countryCode, @Query("nationalNumber") long nationalNumber,
                                           @Query("version") String appVersion, @Query("type") int type);

    @GET("searchUsers")
    Call<ApiResponse<SearchUsersResponse>> searchUsers(@Query("query") String query, @Query("page") int page);

    @GET("searchAllUsers")
    Call<ApiResponse<SearchUsersResponse>> searchAllUsers(@Query("email") String email, @Query("page") int page);

    @POST("uploadMultiContacts")
    Call<ApiResponse<MultiContactsResponse>> uploadMultiContacts(@Body List<DialNumber> numbers);

    @POST("sendContacts")
    Call<ApiResponse<BaseResponse>> sendContacts(@Body SendContactsRequest request);

    @GET("getPossibleNumbers")
    Call<ApiResponse<PossibleNumbersResponse>> getPossibleNumbers(@Query("countryCode") int countryCode, @Query("nationalNumber") long nationalNumber);

    @FormUrlEncoded
    @POST("addSearchNotification")
    Call<ApiResponse<BaseResponse>> addSearchNotification(@Field("dialCode") int dialCode, @Field("number") long number);

    @FormUrlEncoded
    @POST("removeSearchNotification")
    Call<ApiResponse<BaseResponse>> removeSearchNotification(@Field("dialCode") int dialCode, @Field("number") long number);

    @GET("getFriends")
    Call<ApiResponse<Friends>> getFriends();

    @GET("getRequests")
    Call<ApiResponse<RequestsResponse>> getRequests(@Query("type") int type, @Query("page") int page);

    @FormUrlEncoded
    @POST("sendRequest")
    Call<ApiResponse<SendRequestResponse>> sendRequest(@Field("type") int type, @Field("userId") long userId);

    @FormUrlEncoded
    @POST("updateRequest")
    Call<ApiResponse<BaseResponse>> updateRequest(@Field("requestId") long requestId, @Field("action") int action);

    @FormUrlEncoded
    @POST("deleteRequest")
    Call<ApiResponse<BaseResponse>> deleteRequest(@Field("requestId") long requestId);

    @FormUrlEncoded
    @POST("sendChatMessage")
    Call<ApiResponse<SendChatMessageResponse>> sendChatMessage(@Field("localId") long localId, @Field("toUserId") long toUserId,
                                                               @Field("message") String message);

    @FormUrlEncoded
    @POST("updateMessageStatus")
    Call<ApiResponse<BaseResponse>> updateMessageStatus(@Field("messageId") long messageId, @Field("status") int status, @Field("date") long date);

    @FormUrlEncoded
    @POST("sendTypingStatus")
    Call<ApiResponse<BaseResponse>> sendTypingStatus(@Field("toUserId") long toUserId, @Field("isTyping") boolean isTyping);

    @FormUrlEncoded
    @POST("updateNotifications")
    Call<ApiResponse<BaseResponse>> updateNotifications(@Field("type") int type);

    @GET("getBlockedUsers")
    Call<ApiResponse<BlockedUsersResponse>> getBlockedUsers();

    @FormUrlEncoded
    @POST("blockUser")
    Call<ApiResponse<BlockUserResponse>> blockUser(@Field("userId") long userId);

    @FormUrlEncoded
    @POST("blockUser")
    Call<ApiResponse<BlockUserResponse>> blockUser(@Field("userId") long userId, @Field("dialCode") int dialCode, @Field("number") long number);

    @FormUrlEncoded
    @POST("blockUserByNumber")
    Call<ApiResponse<BlockUserResponse>> blockUserByNumber(@Field("userId") long userId, @Field("dialCode") int dialCode, @Field("number") long number);

    @FormUrlEncoded
    @POST("unblockUser")
    Call<ApiResponse<BaseResponse>> unblockUser(@Field("userId") long userId, @Field("dialCode") int dialCode, @Field("number") long number);

    @FormUrlEncoded
    @POST("unblockNumber")
    Call<ApiResponse<BaseResponse>> unblockNumber(@Field("dialCode") int dialCode, @Field("number") long number);

    @FormUrlEncoded
    @POST("verifySubscription")
    Call<ApiResponse<BaseResponse>> verifySubscription(@Field("sku") String sku, @Field("orderId") String orderId, @Field("payload") String payload,
                                                       @Field("purchaseToken") String purchaseToken, @Field("signature") String signature,
                                                       @Field("purchaseState") int purchaseState, @Field("purchaseTime") long purchaseTime,
                                                       @Field("autoRenewing") boolean autoRenewing);

    @FormUrlEncoded
    @POST("sendSubscription")
    Call<ApiResponse<BaseResponse>> sendSubscription(@Field("sku") String sku, @Field("orderId") String orderId, @Field("payload") String payload,
                                                     @Field("purchaseToken") String purchaseToken, @Field("signature") String signature,
                                                     @Field("purchaseState") int purchaseState, @Field("purchaseTime") long purchaseTime,
                                                     @Field("autoRenewing") boolean autoRenewing);

    @POST("checkAuthentication")
    Call<ApiResponse<com.dortazo.app.http.models.response.CheckAuthentication>> checkAuthentication(@Body CheckAuthentication request);

    @FormUrlEncoded
    @POST("sendFeedback")
    Call<ApiResponse<BaseResponse>> sendFeedback(@Field("email") String email, @Field("version") String version, @Field("message") String message);
}
