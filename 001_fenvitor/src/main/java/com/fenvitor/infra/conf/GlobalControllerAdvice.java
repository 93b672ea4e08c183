/*
 * Wraps controller responses in a Result, maps exceptions to Result objects with error codes, and
 * localizes each Result's message before it is written. For parameter errors the handlers store
 * format arguments in MessageArgsHolder. The returned Result then passes through beforeBodyWrite,
 * where getMessage looks up the code in the MessageSource with those arguments and clears the
 * thread-local. Every handler answers with HTTP 200, so clients tell failures apart only by the
 * Result code.
 */
package com.fenvitor.infra.conf;

import com.fenvitor.infra.exception.BusinessException;
import com.fenvitor.infra.exception.InvalidParameterException;
import com.fenvitor.infra.exception.NoPermissionException;
import com.fenvitor.infra.exception.RateLimiterException;
import com.fenvitor.infra.exception.UnauthorizedException;
import com.fenvitor.infra.model.Result;
import com.fenvitor.infra.model.ResultCodeEnum;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.core.MethodParameter;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.mvc.method.annotation.ResponseBodyAdvice;

@Order(Ordered.HIGHEST_PRECEDENCE)
@RestControllerAdvice
public class GlobalControllerAdvice implements ResponseBodyAdvice<Object> {

    private static final Logger log = LoggerFactory.getLogger(GlobalControllerAdvice.class);

    /**
     * Package fragments matched against the handler method's signature text; a match turns off
     * wrapping and localization for that handler's responses.
     */
    private static final List<String> PACKAGE_WHITE_LIST = Arrays.asList(
            "springfox.documentation",
            "actuate.endpoint.web.servlet",
            "org.springdoc"
    );
    /**
     * Resolves message codes against the injected MessageSource, using the locale from Spring's
     * LocaleContextHolder.
     */
    private MessageSourceAccessor messageSourceAccessor;

    public GlobalControllerAdvice(MessageSource messageSource) {
        this.messageSourceAccessor = new MessageSourceAccessor(messageSource);
    }

    @Override
    public boolean supports(MethodParameter returnType, Class<? extends HttpMessageConverter<?>> converterType) {
        // Executable.toString includes the declaring class's fully qualified name, so a substring
        // test catches any method inside those packages.
        var executable = returnType.getExecutable().toString();
        for (var p : PACKAGE_WHITE_LIST) {
            if (executable.contains(p)) return false;
        }
        return true;
    }

    @Override
    public Object beforeBodyWrite(Object body, MethodParameter returnType,
                                  MediaType selectedContentType,
                                  Class<? extends HttpMessageConverter<?>> selectedConverterType,
                                  ServerHttpRequest request,
                                  ServerHttpResponse response) {
        // The declared generic return type, not the runtime class of body, decides the branch
        // below.
        var typeName = returnType.getGenericParameterType().getTypeName();
        // stream responses are passed through unwrapped
        if (typeName.contains("org.springframework.http.ResponseEntity<org.springframework.core.io.InputStreamResource>")) {
            return body;
        }

        Result result;
        // Only a method declared to return Result exactly is passed through as is; anything else
        // becomes the data of a SUCCESS Result.
        if (Result.class.getName().equals(typeName)) {
            result = (Result) body;
        } else {
            result = Result.builder()
                    .code(ResultCodeEnum.SUCCESS.getCode())
                    .message(ResultCodeEnum.SUCCESS.getMessage())
                    .data(body)
                    .build();
        }
        // The code's text is the message key; when no message exists for it, the message already
        // on the Result is kept.
        result.setMessage(getMessage(result.getCode().toString(), result.getMessage()));
        return result;
    }

    /**
     * DIRECT_EXPORT_MESSAGE results keep their text. Otherwise any args left by
     * invalidParameterResult fill the localized message, and the finally block clears them so they
     * do not reach the next request served by the same thread.
     */
    private String getMessage(String code, String defaultMessage) {
        if (Objects.equals(code, ResultCodeEnum.DIRECT_EXPORT_MESSAGE.getCode().toString())) {
            return defaultMessage;
        }

        String message;
        try {
            var args = MessageArgsHolder.getMessageArgs();
            message = messageSourceAccessor.getMessage(code, args);
        } catch (NoSuchMessageException e) {
            log.warn("未支持国际化消息的异常码 {}", code);
            message = defaultMessage;
        } finally {
            MessageArgsHolder.remove();
        }
        return message;
    }

    /**
     * Only the first field error is reported, with its field name and default message.
     */
    @ExceptionHandler(MethodArgumentNotValidException.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result methodArgumentNotValidException(MethodArgumentNotValidException ex) {
        String field = ex.getFieldError().getField();
        String message = ex.getFieldError().getDefaultMessage();

        return invalidParameterResult(field, message);
    }

    @ExceptionHandler(BindException.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result bindException(BindException ex) {
        String field = ex.getFieldError().getField();
        String message = ex.getFieldError().getDefaultMessage();

        return invalidParameterResult(field, message);
    }

    @ExceptionHandler(InvalidParameterException.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result invalidParameterException(InvalidParameterException ex) {
        String field = ex.getField();
        String message = ex.getMessage();
        // A message starting with E is taken as a message code and localized, falling back to the
        // code itself. One starting with DE is localized the same way but returned with the
        // DIRECT_EXPORT_MESSAGE code, so beforeBodyWrite keeps the text.
        if (message.startsWith("E")) {
            //异常信息
            message = getMessage(message, message);
        } else if (message.startsWith("DE")) {
            message = getMessage(message, message);
            return Result.builder().code(ResultCodeEnum.DIRECT_EXPORT_MESSAGE.getCode()).message(message).build();
        }
        // The E branch's lookup has already cleared the thread-local, so the args set here are the
        // ones beforeBodyWrite uses, with the localized text as the second one.
        return invalidParameterResult(field, message);
    }

    @ExceptionHandler(HttpMessageNotReadableException.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result httpMessageNotReadableException(HttpMessageNotReadableException ex) {
        // Falls back to the cause's class name when the cause carries no JSON path, and to "body"
        // when there is no cause, as for a missing body.
        String field = ex.getCause() == null ? "body" : ex.getCause().getClass().toString();
        String message = ex.getMessage();
        // A Jackson mapping error yields a JSON path to the bad field and its message without
        // location details.
        if (ex.getCause() instanceof JsonMappingException) {
            var e = (JsonMappingException) ex.getCause();
            field = field(e.getPath());
            message = e.getOriginalMessage();
        }

        return invalidParameterResult(field, message);
    }

    /**
     * Builds a JSON-path-like string from Jackson's reference chain: named fields add .name, array
     * entries add [index], and a reference with neither is skipped; items, 2, name give
     * $.items[2].name, and an empty chain gives $.
     */
    String field(List<JsonMappingException.Reference> references) {
        var buffer = new StringBuilder("$");
        for (var reference : references) {
            if (reference.getFieldName() != null)
                buffer.append(".").append(reference.getFieldName());
            else if (reference.getIndex() != -1)
                buffer.append("[").append(reference.getIndex()).append("]");
        }

        return buffer.toString();
    }

    /**
     * The formatted text is the fallback when INVALID_PARAMETER has no localized message; the
     * stored args let beforeBodyWrite fill the localized one with the same field and message.
     */
    private Result invalidParameterResult(String field, String message) {
        MessageArgsHolder.setMessageArgs(new Object[]{field, message});
        return Result.builder()
                .code(ResultCodeEnum.INVALID_PARAMETER.getCode())
                .message(String.format(ResultCodeEnum.INVALID_PARAMETER.getMessage(), field, message))
                .build();
    }

    /**
     * The enum message here is still replaced by its localized form in beforeBodyWrite when one
     * exists.
     */
    @ExceptionHandler(RateLimiterException.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result exception(RateLimiterException ex) {
        return Result.builder().code(ResultCodeEnum.RATE_LIMITER.getCode()).message(ResultCodeEnum.RATE_LIMITER.getMessage()).build();
    }

    @ExceptionHandler(UnauthorizedException.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result exception(UnauthorizedException ex) {
        return Result.builder().code(ResultCodeEnum.UNAUTHORIZED.getCode()).message(ResultCodeEnum.UNAUTHORIZED.getMessage()).build();
    }

    @ExceptionHandler(NoPermissionException.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result exception(NoPermissionException ex) {
        return Result.builder().code(ResultCodeEnum.NO_PERMISSION.getCode()).message(ResultCodeEnum.NO_PERMISSION.getMessage()).build();
    }

    @ExceptionHandler(BusinessException.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result exception(BusinessException ex) {
        // The exception's code enum sets both code and default message, and its data reaches the
        // client.
        return Result.builder().code(ex.getCodeEnum().getCode()).message(ex.getCodeEnum().getMessage()).data(ex.getData()).build();
    }

    @ExceptionHandler(HttpRequestMethodNotSupportedException.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result httpRequestMethodNotSupportedException(HttpRequestMethodNotSupportedException ex) {
        return Result.builder().code(ResultCodeEnum.METHOD_NOT_SUPPORTED.getCode()).message(ex.getMessage()).build();
    }

    @ExceptionHandler(HttpMediaTypeNotSupportedException.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result httpMediaTypeNotSupportedException(HttpMediaTypeNotSupportedException ex) {
        return Result.builder().code(ResultCodeEnum.MEDIA_TYPE_NOT_SUPPORTED.getCode()).message(ex.getMessage()).build();
    }

    @ExceptionHandler(Exception.class)
    @ResponseStatus(code = HttpStatus.OK)
    public Result exception(Exception ex) {
        // Catch-all for anything not handled above: logs the stack trace and returns the exception
        // message as fallback text.
        log.error("服务器内部异常", ex);
        return Result.builder().code(ResultCodeEnum.EXCEPTION.getCode()).message(ex.getMessage()).build();
    }
}
