package com.bririrex.app.sdk.bz.usermgr.model.account;

import com.bririrex.app.sdk.bz.usermgr.model.grade.GradeInfo;

import java.util.List;
import java.util.Set;

import app.status.StorageManager;

/**
 * 用户信息: the cloud account as the server gives it and as the user table keeps it.
 */
public class User {
    public long id;
    public long serverUserId;
    public String loginName;
    public String nickName;
    public String plainPassword;
    public String phoneNo;
    public String email;
    public String location;
    public int sex;
    public String des;
    public String coverPath;
    public String backgroundPath;
    public String localCoverPath;
    public String localBackGroundPath;
    public String temporaryContact;
    public String uid;
    public int authType;
    public String cloudName;
    public String cloudPassword;
    public boolean isSvrDirty;
    public long registerDate;
    public long lastLoginDate;
    public int points;
    public int fromWhere;
    public int loginDays;

    /** 登录状态: status 4 is a locked account, until lockTime. */
    public boolean isLogon;
    public boolean isManualLogout;
    public int status;
    public long lockTime;
    public long lastSessionRefreshData;
    public int sessionOutNum;

    public BindAccount bindAccount;
    public List<Designation> designation;
    public Set<Role> roles;
    public Points point;
    public GradeInfo grade = new GradeInfo();
    public SecrecyInfo secrecyInfo = new SecrecyInfo();

    public String getTemporaryContact() {
        return temporaryContact;
    }

    /** Where the user's cover is kept when no cover of its own was saved. */
    public String getLocalDftCoverPath() {
        return StorageManager.coverDir + "user_" + loginName + ".jpg";
    }

    /** 用户安全信息 */
    public static class SecrecyInfo {
        public String realName;
        public String idCardNo;
        public String bankCardNo;
        public String bankInfo;

        /** Real name and id card number are both given. */
        public boolean isStrictValid() {
            return realName != null && !realName.isEmpty() && idCardNo != null && !idCardNo.isEmpty();
        }
    }
}
