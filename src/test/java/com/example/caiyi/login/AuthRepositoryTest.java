/*
 * Calls AuthRepository's success and parseSession directly through reflection, passing JSON parsed
 * with Gson, so the answer rules are checked without any network.
 */
package com.example.caiyi.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.caiyi.model.AuthSession;
import com.example.caiyi.repository.AuthRepository;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import java.lang.reflect.Method;

/** The login answer's rules: which answers count as success, and where the token and the user are read from. */
public class AuthRepositoryTest {
    private final AuthRepository repository = new AuthRepository();

    @Test
    public void successNeedsAnAcceptedCode() throws Exception {
        // The code may be a number or a string: 1001 and "400" fail, 0 and "20000" pass, and a
        // true success flag wins even over code 500.
        assertFalse(success("{\"code\":1001,\"message\":\"验证码错误\"}"));
        assertFalse(success("{\"code\":\"400\"}"));
        assertTrue(success("{\"code\":0,\"message\":\"ok\"}"));
        assertTrue(success("{\"code\":\"20000\"}"));
        assertTrue(success("{\"success\":true,\"code\":500}"));
    }

    @Test
    public void sessionTokenAndUserFromTheAnswer() throws Exception {
        // The token is trimmed and loses its Bearer prefix, userId stays a string, and 25000 coins
        // become "2.5w".
        AuthSession session = parse("{\"code\":200,\"data\":{\"accessToken\":\" Bearer abc \","
                + "\"userInfo\":{\"userId\":\"7\",\"nickname\":\"n\",\"coinBalance\":25000,\"fansCount\":12}}}");
        assertEquals("abc", session.token);
        assertEquals("7", session.userProfile.userId);
        assertEquals("2.5w", session.userProfile.coinBalance);
        assertEquals("12", session.userProfile.fansCount);
        // A count missing from userInfo reads as "0".
        assertEquals("0", session.userProfile.followCount);

        // The token can also sit under data.auth.token, with the user under data.user.
        assertEquals("t2", parse("{\"data\":{\"auth\":{\"token\":\"t2\"},\"user\":{\"id\":3}}}").token);
        // data may be the bare token string; the profile then has an empty userId.
        session = parse("{\"code\":0,\"data\":\"tok-1\"}");
        assertEquals("tok-1", session.token);
        assertEquals("", session.userProfile.userId);
        // Without a token no session is built, even when a user is present.
        assertNull(parse("{\"code\":0,\"data\":{\"user\":{\"id\":1,\"nickname\":\"x\"}}}"));
    }

    private boolean success(String json) throws Exception {
        Method m = AuthRepository.class.getDeclaredMethod("success", JsonObject.class);
        // setAccessible lets the call go through whatever the method's visibility; exceptions from
        // the method come back wrapped by invoke.
        m.setAccessible(true);
        return (boolean) m.invoke(repository, JsonParser.parseString(json).getAsJsonObject());
    }

    private AuthSession parse(String json) throws Exception {
        Method m = AuthRepository.class.getDeclaredMethod("parseSession", JsonObject.class);
        m.setAccessible(true);
        return (AuthSession) m.invoke(repository, JsonParser.parseString(json).getAsJsonObject());
    }
}
