/*
 * Retrofit form POST that sends the signed purchase JSON and its signature, with the token in a
 * Cookie header, and returns an Observable reply.
 */
package jp.tormetia.iab;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;

import rx.Observable;

public interface PaymentAPI {

    @FormUrlEncoded
    @POST("submit/google-payment")
    Observable<PaymentResponse> save(
            @Header("Cookie") String appToken,
            @Field("signedData") String signedData,
            @Field("signature") String signature
    );

}
