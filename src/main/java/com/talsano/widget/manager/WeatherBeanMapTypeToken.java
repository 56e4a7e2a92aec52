package com.talsano.widget.manager;

import com.google.gson.reflect.TypeToken;
import com.talsano.widget.model.WeatherBean;

import java.util.HashMap;

/**
 * Gson Type Token
 */
public final class WeatherBeanMapTypeToken extends TypeToken<HashMap<Long, WeatherBean>> {
}
