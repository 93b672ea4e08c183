package stubs;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Stand-in for the platform's token issuing. Auth tokens (X-AUTH-TOKEN, handed out by the desktop
 * client's /userToken) and farm JWTs (X-JWT-TOKEN, handed out by xneo-console /transport/token) are
 * "kind.base64url(subject).hmac" signed with stubs.secret: a token this app did not sign is refused.
 * A transporter login turns a JWT into a session cookie (STUBSESSION), kept in memory.
 */
@Component
public class Tokens {
    static final String AUTH = "A", JWT = "J", SESSION = "STUBSESSION";

    private final byte[] secret;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public Tokens(@Value("${stubs.secret}") String secret) {
        this.secret = secret.getBytes(StandardCharsets.UTF_8);
    }

    public String issue(String kind, String subject) {
        String payload = kind + "." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(subject.getBytes(StandardCharsets.UTF_8));
        return payload + "." + sign(payload);
    }

    /** The subject a valid token of this kind was issued for, otherwise null. */
    public String subject(String kind, String token) {
        if (token == null || !token.startsWith(kind + ".") || token.lastIndexOf('.') <= kind.length()) {
            return null;
        }
        int dot = token.lastIndexOf('.');
        String payload = token.substring(0, dot);
        if (!MessageDigest.isEqual(sign(payload).getBytes(StandardCharsets.UTF_8),
                token.substring(dot + 1).getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        try {
            return new String(Base64.getUrlDecoder().decode(payload.substring(kind.length() + 1)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The user of the request's X-AUTH-TOKEN, or null. */
    public String user(HttpServletRequest request) {
        return subject(AUTH, request.getHeader("X-AUTH-TOKEN"));
    }

    /** "farmId:userId" of the request's X-JWT-TOKEN or of its login session, or null. */
    public String farmUser(HttpServletRequest request) {
        String subject = subject(JWT, request.getHeader("X-JWT-TOKEN"));
        if (subject == null && request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (SESSION.equals(cookie.getName()) && sessions.containsKey(cookie.getValue())) {
                    subject = sessions.get(cookie.getValue());
                }
            }
        }
        return subject;
    }

    public String login(String subject) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, subject);
        return id;
    }

    private String sign(String payload) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
