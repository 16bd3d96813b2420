/*
 * Gson model of the user info JSON; MQTTClient reads data.id from the copy stored in preferences
 * to build the user's topic.
 */
package com.tormerex.sohacare2020.model;

public class UserInfo {
    public String status;
    public Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        public String id;
        public String name;
        public String avatar;
        public String email;
        public boolean is_admin;

        public String getId() {
            return id;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
