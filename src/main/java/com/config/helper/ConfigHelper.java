package com.config.helper;

import com.config.models.Config;
import com.google.gson.Gson;

public class ConfigHelper {
    private static Config configDefault;

    public static Config getConfigDefault() {
        return configDefault;
    }

    /**
     * void => set the default profile from its JSON text
     */
    public static void setConfigDefault(String json) {
        configDefault = new Gson().fromJson(json, Config.class);
    }
}
