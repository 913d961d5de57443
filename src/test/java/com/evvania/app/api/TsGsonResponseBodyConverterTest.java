/*
 * Runs JSON bodies through TsGsonResponseBodyConverter and checks two things: the JsonData it
 * parses, and whether a UserLogoutOK event reaches the default EventBus. Each test goes through
 * convert, which subscribes this instance only while one conversion runs. Code 3040 should post
 * one logout event and still parse, while other codes post none.
 */
package com.evvania.app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvania.app.entity.JsonData;
import com.evvania.app.entity.UserInfo;
import com.evvania.app.event.UserLogoutOK;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import com.evvania.app.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class TsGsonResponseBodyConverterTest {
    @Before
    public void freshEventBus() {
        TestSupport.freshEventBus();
    }

    /**
     * Only onLogout fills this list. JUnit makes a new instance for each test method, so every
     * test starts with an empty list.
     */
    public final List<Object> events = new ArrayList<>();

    @Subscribe
    public void onLogout(UserLogoutOK event) {
        events.add(event);
    }

    public JsonData<UserInfo> convert(String json) throws Exception {
        Gson gson = new Gson();
        TsGsonResponseBodyConverter<JsonData<UserInfo>> converter = new TsGsonResponseBodyConverter<>(gson,
                gson.getAdapter(new TypeToken<JsonData<UserInfo>>() {}));
        // Registering only around the conversion means that only events delivered while convert
        // runs are recorded. Unregistering in finally keeps the default bus from holding on to
        // this instance when a conversion throws.
        EventBus.getDefault().register(this);
        try {
            return converter.convert(ResponseBody.create(MediaType.parse("application/json"), json));
        } finally {
            EventBus.getDefault().unregister(this);
        }
    }

    @Test
    public void code3040PostsLogoutAndStillParses() throws Exception {
        JsonData<UserInfo> data = convert("{\"code\":3040,\"message\":\"登录已过期\",\"data\":null}");
        assertEquals(1, events.size());
        assertEquals(3040, data.getCode());
        assertEquals("登录已过期", data.getMessage());
    }

    @Test
    public void otherCodesPostNothing() throws Exception {
        // Code 1 is expected to count as success and to post no logout event.
        JsonData<UserInfo> data = convert("{\"code\":1,\"message\":\"ok\",\"data\":{}}");
        assertTrue(events.isEmpty());
        assertTrue(data.isSuccessful());
    }
}
