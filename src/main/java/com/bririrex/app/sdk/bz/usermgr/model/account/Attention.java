package com.bririrex.app.sdk.bz.usermgr.model.account;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * 关注关系：attentionId 关注了 byAttentionId
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attention {
    public long id;
    public long attentionId;
    public long byAttentionId;
    public long attentionDate;
    public boolean isMutual;
    public User user;
}
