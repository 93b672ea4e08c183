package com.fenvitor.infra.utils;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

/**
 * Static access to Spring's MessageSource (basename "messages") for code that is not a bean.
 */
@Component
public class MessageSourceUtils {

    private static MessageSource messageSource;

    public MessageSourceUtils(MessageSource messageSource) {
        MessageSourceUtils.messageSource = messageSource;
    }

    /**
     * The text of code in the current request's locale; the code itself when no text exists.
     */
    public static String getMessage(String code) {
        return messageSource.getMessage(code, null, code, LocaleContextHolder.getLocale());
    }
}
