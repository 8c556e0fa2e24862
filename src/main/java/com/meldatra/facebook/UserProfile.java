package com.meldatra.facebook;

//fid     |Facebook-id
//picUrl  |用戶的Facebook頭像位址
//isDefaultPic |true: 用戶未設定，使用預設大頭貼; false: 使用Facebook上設定的頭像
//name    |用戶全名
//gender  |性別(male/female)
//link    |用戶Facebook個人資訊網頁網址

public class UserProfile {

    public String fid = null;
    public String name = null;
    public String firstName = null;
    public String middleName = null;
    public String lastName = null;
    public String gender = null;
    public String picUrl = null;
    /**
     * Starts true and is overwritten from picture.data.is_silhouette when a profile is parsed.
     */
    public boolean isDefaultPic = true;
    public String link = null;
}
