package com.evvania.app.api;

import com.evvania.app.entity.Capture;
import com.evvania.app.entity.Category;
import com.evvania.app.entity.ConfigKey;
import com.evvania.app.entity.Delete;
import com.evvania.app.entity.Home;
import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.Music;
import com.evvania.app.entity.MyPicture;
import com.evvania.app.entity.PictureDetail;
import com.evvania.app.entity.PictureList;
import com.evvania.app.entity.PictureReset;
import com.evvania.app.entity.Resource;
import com.evvania.app.entity.ShareInfo;
import com.evvania.app.entity.Upgrade;
import com.evvania.app.entity.UserAlert;
import com.evvania.app.entity.UserDetail;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.event.PictureDrawOK;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

/**
 * <p>type: api操作接口
 */
public interface ApiService {
    /**
     * 获取资源配置
     */
    @POST("config/resource")
    Call<JsonData<Resource>> getResource();

    /**
     * 获取APP更新信息
     *
     * @return
     */
    @POST("config/upgrade")
    Call<JsonData<Upgrade>> getUpgrade();

    /**
     * 获取验证码
     *
     * @param phone
     * @return
     */
    @FormUrlEncoded
    @POST("user/code")
    Call<JsonData<Object>> getUserCode(@Field("mobile") String phone);

    /**
     * 短信验证码登录
     *
     * @param phone
     * @param code
     * @return
     */
    @FormUrlEncoded
    @POST("user/smsLogin")
    Call<JsonData<UserInfo>> loginBySms(@Field("mobile") String phone, @Field("code") String code);

    /**
     * 手机号密码登录
     *
     * @param phone 手机号
     * @param pwd   密码
     * @return
     */
    @FormUrlEncoded
    @POST("user/login")
    Call<JsonData<UserInfo>> login(@Field("mobile") String phone, @Field("pwd") String pwd);

    /**
     * 用户联合登录
     *
     * @param platform
     * @param openId
     * @param nickName
     * @param uIcon
     * @param uSex
     * @return
     */
    @FormUrlEncoded
    @POST("user/joint")
    Call<JsonData<UserInfo>> userJoint(@Field("platform") String platform, @Field("openid") String openId, @Field("nickname") String nickName, @Field("icon") String uIcon, @Field("gender") String uSex,
                                       @Field("birthday") String uBirthday);

    /**
     * 绑定手机号
     *
     * @param code
     * @return
     */
    @FormUrlEncoded
    @POST("user/setMobile")
    Call<JsonData<Object>> setMobile(@Field("code") String code);

    /**
     * 更换手机号
     *
     * @param phone 新手机号
     * @param code  发到新手机号的验证码
     * @return
     */
    @FormUrlEncoded
    @POST("user/changeMobile")
    Call<JsonData<Object>> changeMobile(@Field("mobile") String phone, @Field("code") String code);

    /**
     * 绑定第三方账号
     *
     * @param platform
     * @param openId
     * @param nickName
     * @param uIcon
     * @param uSex
     * @param uBirthday
     * @return
     */
    @FormUrlEncoded
    @POST("user/binding")
    Call<JsonData<Object>> userBinding(@Field("platform") String platform, @Field("openid") String openId, @Field("nickname") String nickName, @Field("icon") String uIcon,
                                       @Field("gender") String uSex, @Field("birthday") String uBirthday);

    /**
     * 用户登出
     *
     * @return
     */
    @POST("user/logout")
    Call<JsonData<Object>> userLogout();

    /**
     * 忘记密码
     *
     * @param pwd
     * @param tk  参数
     * @return
     */
    @FormUrlEncoded
    @POST("user/codeResetPwd")
    Call<JsonData<Object>> resetPassword(@Field("pwd") String pwd, @Field("tk") String tk);

    /**
     * 修改密码
     *
     * @param oldPwd
     * @param newPwd
     * @return
     */
    @FormUrlEncoded
    @POST("user/changePwd")
    Call<JsonData<Object>> changePassword(@Field("oldPwd") String oldPwd, @Field("newPwd") String newPwd);

    /**
     * 修改用户信息
     *
     * @param uSex
     * @param uNickName
     * @param uBirthday
     * @param uPhoto
     * @return
     */
    @FormUrlEncoded
    @POST("user/update")
    Call<JsonData<UserInfo>> userUpdate(@Field("uSex") String uSex, @Field("uNickname") String uNickName, @Field("uBirthday") String uBirthday, @Field("uPhoto") String uPhoto);

    /**
     * 重置作品
     *
     * @param pu_id
     * @return
     */
    @FormUrlEncoded
    @POST("picture/reset")
    Call<JsonData<PictureReset>> resetPicture(@Field("puId") String pu_id);

    /**
     * 获取用户资料
     *
     * @return
     */
    @POST("user/detail")
    Call<JsonData<UserDetail>> getUserDetail();

    /**
     * 提交绘制的作品
     *
     * @param pu_png
     * @param pp_data
     * @param p_id
     * @return
     */

    @FormUrlEncoded
    @POST("picture/draw")
    Call<JsonData<PictureDrawOK>> postPicture(@Field("puPng") String pu_png, @Field("ppData") String pp_data, @Field("pId") String p_id);

    /**
     * 提交反馈
     *
     * @param content
     * @param contact
     * @return
     */
    @FormUrlEncoded
    @POST("user/feedback")
    Call<JsonData<Object>> postFeedback(@Field("content") String content, @Field("contact") String contact);

    @FormUrlEncoded
    @POST("picture/shareInfo")
    Call<JsonData<ShareInfo>> getShareInfo(@Field("puId") String pu_id, @Field("pShareId") String pShareId);

    /**
     * 删除作品
     *
     * @param pu_id
     * @return
     */
    @FormUrlEncoded
    @POST("picture/delete")
    Call<JsonData<Delete>> deletePicture(@Field("puId") String pu_id);

    /**
     * 提交验证码，返回tk
     *
     * @param code
     * @return
     */
    @FormUrlEncoded
    @POST("user/capture")
    Call<JsonData<Capture>> userCapture(@Field("code") String code);

    /**
     * 获取存储配置Key
     *
     * @return
     */
    @POST("config/keys")
    Call<JsonData<ConfigKey>> getConfigKeys();

    /**
     * 首页的整体数据
     *
     * @return
     */
    @GET("index/home")
    Call<JsonData<Home>> getHome();

    /**
     * 获取分类数据
     *
     * @return
     */
    @GET("index/categories")
    Call<JsonData<Category>> getCategories();

    /**
     * 获取作品列表
     *
     * @param cId
     * @param page
     * @return
     */
    @FormUrlEncoded
    @POST("index/pictureList")
    Call<JsonData<PictureList>> getPictureList(@Field("cId") String cId, @Field("page") int page);

    /**
     * 获取音频数据
     *
     * @return
     */
    @POST("picture/music")
    Call<JsonData<List<Music>>> getMusic();

    /**
     * 获取作品详情
     *
     * @param pId
     * @return
     */
    @FormUrlEncoded
    @POST("picture/detail")
    Call<JsonData<PictureDetail>> getPictureDetail(@Field("pId") String pId);

    /**
     * 获取用户提醒信息
     *
     * @param pId
     * @return
     */
    @FormUrlEncoded
    @POST("user/getAlert")
    Call<JsonData<UserAlert>> getUserAlert(@Field("pId") String pId);

    /**
     * 提交用户提醒
     *
     * @param pId
     * @return
     */
    @FormUrlEncoded
    @POST("user/doAlert")
    Call<JsonData<UserAlert>> setUserAlert(@Field("pId") String pId);

    /**
     * 进行中的作品
     *
     * @param page
     * @return
     */
    @FormUrlEncoded
    @POST("picture/doing")
    Call<JsonData<MyPicture>> getDoing(@Field("page") int page);

    /**
     * 已完成的作品
     *
     * @param page
     * @return
     */
    @FormUrlEncoded
    @POST("picture/finish")
    Call<JsonData<MyPicture>> getFinish(@Field("page") int page);
}
