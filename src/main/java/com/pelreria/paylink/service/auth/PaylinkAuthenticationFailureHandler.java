/*
 * Turns a failed Spring Security login into a redirect whose URL carries an error code. For bad
 * credentials it stamps the user's last attempt time and saves the record. For a locked account it
 * appends the minutes left on the 30-minute lock as a "&t=" parameter. Not-found and disabled
 * failures map to their own codes, and the parent handler performs the redirect.
 */
package com.pelreria.paylink.service.auth;

import com.pelreria.paylink.persist.entity.UserEntity;
import com.pelreria.paylink.persist.repo.UserRepo;
import com.pelreria.paylink.service.exception.ErrorCode;
import com.pelreria.paylink.service.util.UserUtil;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.web.authentication.SimpleUrlAuthenticationFailureHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;

public class PaylinkAuthenticationFailureHandler extends SimpleUrlAuthenticationFailureHandler {

    @Autowired
    private UserRepo userRepo;
    @Autowired
    private UserUtil userUtil;

    /**
     * Base failure URL as configured, kept here so each failure builds its redirect from the
     * unsuffixed value rather than from a previously combined URL.
     */
    private String defaultFailureUrl;

    @Override
    public void setDefaultFailureUrl(final String defaultFailureUrl) {
        this.defaultFailureUrl = defaultFailureUrl;
    }

    @Override
    public void onAuthenticationFailure(final HttpServletRequest request, final HttpServletResponse response,
            final AuthenticationException exception)
            throws IOException, ServletException {
        // Stays empty for any exception type not matched below, so the redirect then ends with a
        // bare "=".
        String errorCode = "";

        UserEntity userEntity;
        if (exception instanceof BadCredentialsException || exception instanceof LockedException) {
            // Looked up ignoring case, the same way the authentication provider finds the user.
            String username = request.getParameter(UsernamePasswordAuthenticationFilter.SPRING_SECURITY_FORM_USERNAME_KEY);
            userEntity = userRepo.findByUsernameIgnoreCase(username);
            if (exception instanceof BadCredentialsException) {
                userEntity.setLastLoginAttemptTime(LocalDateTime.now());
                Integer failureCount = userEntity.getFailAttempts();
                userEntity.setFailAttempts(failureCount++);
                userRepo.save(userEntity);
                errorCode = ErrorCode.INVALID_CREDENTIAL.getCode();
            } else {
                LocalDateTime lockReleaseTime = userEntity.getLastLoginAttemptTime().plusMinutes(30);
                // unlock after 30 minutes
                Duration duration = Duration.between(lockReleaseTime, LocalDateTime.now());
                LocalDateTime tempDateTime = LocalDateTime.from(lockReleaseTime);
                // Whole minutes from the lock release time to now, negative while the lock is
                // still running. Example: last attempt 10:00, release 10:30, now 10:12 gives -18,
                // which the lines below turn into "&t=18".
                long minutes = tempDateTime.until(LocalDateTime.now(), ChronoUnit.MINUTES);
                tempDateTime = tempDateTime.plusMinutes(minutes);

                errorCode = ErrorCode.USER_LOCKED.getCode();
                String min = String.valueOf(minutes);
                min = min.replace("-", "");
                errorCode = errorCode + "&t=" + min;
            }
        } else {
            if (exception instanceof UsernameNotFoundException) {
                errorCode = ErrorCode.USER_NOT_FOUND.getCode();
            } else if (exception instanceof DisabledException) {
                errorCode = ErrorCode.USER_INACTIVE.getCode();
            }
        }
        // Calls the parent setter directly, bypassing the override above, so the stored base URL
        // stays unchanged for the next failure. The parent then redirects to base + "=" + code.
        super.setDefaultFailureUrl(defaultFailureUrl + "=" + errorCode);
        super.onAuthenticationFailure(request, response, exception);
    }
}
