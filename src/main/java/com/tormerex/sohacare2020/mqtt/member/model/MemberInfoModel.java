/*
 * Member details of one conversation, returned as data by the member info call.
 */
package com.tormerex.sohacare2020.mqtt.member.model;

public class MemberInfoModel {
    public String conversationId;
    public String userId;
    public String name;
    public String nickName;
    public String game_name;
    public String avatar;
}
