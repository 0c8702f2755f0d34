/*
 * Authenticates username and password logins against stored users, with a 30-minute lockout after
 * three failed attempts. A static map keyed by username caches the entity, the issued
 * Authentication and its issue time. For 30 minutes after issue, quickCheck returns that cached
 * Authentication while the account stays usable and the password matches. Otherwise authenticate
 * runs the full check: lock handling and failure counting, or on success a counter reset, a
 * principal with role and permission authorities, and a new cache entry.
 */
package com.pelreria.paylink.service.auth;

import com.pelreria.paylink.persist.entity.UserEntity;
import com.pelreria.paylink.persist.repo.UserRepo;
import com.pelreria.paylink.service.AuditLogService;
import com.pelreria.paylink.service.UserService;
import com.pelreria.paylink.service.annotation.BusinessService;
import com.pelreria.paylink.service.dozer.BeanMapper;
import com.pelreria.paylink.service.dto.UserPermissionDTO;
import com.pelreria.paylink.service.util.Constants;
import com.pelreria.paylink.service.util.CryptoUtil;
import com.pelreria.paylink.service.util.UserUtil;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.transaction.annotation.Transactional;

@BusinessService
public class UsernameAuthenticationProvider implements AuthenticationProvider {

    private static final Logger LOG = LoggerFactory.getLogger(UsernameAuthenticationProvider.class);
    /**
     * Value layout: [0] the UserEntity, [1] the Authentication, [2] issue time in epoch
     * milliseconds as a Long. It is static and shared by all threads.
     */
    private static final Map<String, Object[]> whosLoggedIn = new ConcurrentHashMap<String, Object[]>();

    @Autowired
    private UserRepo userRepo;
    @Autowired
    private UserUtil userUtil;
    @Autowired
    private BeanMapper beanMapper;
    @Autowired
    private UserService userService;
    @Autowired
    private AuditLogService auditLogService;

    public Authentication quickCheck(String username, String password) {
        LOG.info("QuickCheck user: " + username);
        // With no entry this is null, so the array access below throws and the catch returns null,
        // which sends authenticate to the full check.
        Object[] details = whosLoggedIn.get(username);
        try {
            // 30 minutes in milliseconds, 1,800,000. The timestamp is set only at a full login, so
            // an entry expires 30 minutes after that login however often it is reused.
            long min30 = (1000 * 60 * 30);
            long now = new Date().getTime();
            long lastCheckTime = (Long) details[2];
            long diff = now - lastCheckTime;
            if (min30 >= diff) {
                // CHECK CURRENT ACCOUNT STATE
                UserEntity userEntity = userRepo.findByUsernameIgnoreCase(username);
                // Drops the cached entry when the account has become unusable since it was issued,
                // so later calls cannot reuse it.
                if (userEntity == null || !userEntity.getIsActive() || userEntity.getIsLocked()
                        || userEntity.getFailAttempts() >= 3) {
                    LOG.info("Failed account state check.");
                    whosLoggedIn.remove(username);
                    return null;
                }
                // TEST PASSWORD
                if (CryptoUtil.matches(password, userEntity.getPassword())) {
                    LOG.info("Quickcheck success.");
                    Authentication auth = (Authentication) details[1];
                    return auth;
                } else {
                    // A wrong password here leaves the cached entry in place and records no
                    // failure. The full check that follows does the counting.
                    LOG.info("invalid password");
                }
            } else {
                LOG.info("Failed time check.");
                whosLoggedIn.remove(username);
            }
        } catch (Exception ex) {
            LOG.info("quickCheck failed: " + ex);
        }
        return null;
    }

    /**
     * Without noRollbackFor, the failure counts and lock flag saved just before these exceptions
     * would be rolled back with the transaction.
     */
    @Transactional(noRollbackFor = { BadCredentialsException.class, LockedException.class })
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        LOG.info("authenticate");
        String username = authentication.getName();
        String password = (String) authentication.getCredentials();

        // A cache hit returns before any database write or audit entry.
        Authentication previousAuth = quickCheck(username, password);
        if (previousAuth != null) {
            return previousAuth;
        }
        LOG.info("QuickCheck failed. Doing standard auth.");
        UserEntity userEntity = userRepo.findByUsernameIgnoreCase(username);

        if (userEntity == null) {
            LOG.debug("User not found.");
            auditLogService.logAuditInfo(UsernameAuthenticationProvider.class, username+ " not found.",
                    Constants.EVENT.SEARCH.toString());
            throw new UsernameNotFoundException("User not found.");
        } else if (!userEntity.getIsActive()) {
            LOG.debug("User is not active or deleted.");
            auditLogService.logAuditInfo(UsernameAuthenticationProvider.class, username+ " is not active or deleted.",
                    Constants.EVENT.SEARCH.toString());
            throw new DisabledException("User is not active or deleted.");
        } else {
            // A set lock flag blocks login for 30 minutes after the last attempt. Once that has
            // passed, the counters and flag are reset and saved before the checks below run.
            if (userEntity.getIsLocked()) {
                LocalDateTime lastAttemptTime = userEntity.getLastLoginAttemptTime();
                if (isUserLocked(lastAttemptTime)) {
                    LOG.debug("User is locked.");
                    auditLogService.logAuditInfo(UsernameAuthenticationProvider.class, username+ " is locked.",
                            Constants.EVENT.SEARCH.toString());
                    throw new LockedException("User is locked. try after 30 minutes");
                } else {
                    userEntity.setFailAttempts(0);
                    userEntity.setIsLocked(false);
                    userEntity.setLastLoginAttemptTime(LocalDateTime.now());
                    userEntity = userRepo.save(userEntity);
                }

            }
            // Three or more failures within 30 minutes of the last attempt mark the account
            // locked. Example: a wrong password at count 2 makes it 3. The next try within 30
            // minutes throws here, while one made later falls through to the password check.
            if (userEntity.getFailAttempts() >= 3) {
                LocalDateTime lastAttemptTime = userEntity.getLastLoginAttemptTime();
                if (isUserLocked(lastAttemptTime)) {
                    userEntity.setIsLocked(true);
                    userRepo.save(userEntity);
                    // unlock after 30 minutes
                    LocalDateTime tempDateTime = LocalDateTime.from(lastAttemptTime);
                    // Whole minutes between the last attempt and now, with any minus sign
                    // stripped. The value is used in the log, audit and exception texts.
                    long minutes = tempDateTime.until(LocalDateTime.now(), ChronoUnit.MINUTES);
                    tempDateTime = tempDateTime.plusMinutes(minutes);

                    String min = String.valueOf(minutes);
                    min = min.replace("-", "");

                    LOG.debug("Exceeds allowed attempts, Please try after " + min + " Minutes");
                    auditLogService.logAuditInfo(UsernameAuthenticationProvider.class, username+ " Exceeds allowed attempts, Please try after " + min + " Minutes",
                            Constants.EVENT.SEARCH.toString());
                    throw new LockedException("Exceeds allowed attempts, Please try again after " + min + " Minutes");
                }

            }
            if (!CryptoUtil.matches(password, userEntity.getPassword())) {
                // The incremented count and attempt time are saved before throwing. The lock check
                // above reads them on the next call.
                Integer faildAttempt = userEntity.getFailAttempts();
                faildAttempt = faildAttempt + 1;

                userEntity.setFailAttempts(faildAttempt);
                userEntity.setLastLoginAttemptTime(LocalDateTime.now());
                userRepo.save(userEntity);

                LOG.debug("Username/password is invalid." + "faild attemt " + faildAttempt);
                auditLogService.logAuditInfo(UsernameAuthenticationProvider.class, username+ " is invalid." + "failed attempt " + faildAttempt,
                        Constants.EVENT.SEARCH.toString());
                throw new BadCredentialsException("Username/password is invalid.");
            } else {
                // Read before it is overwritten, so the principal reports the previous attempt
                // time rather than this login.
                LocalDateTime lastLoginDateTime = userEntity.getLastLoginAttemptTime();
                userEntity.setFailAttempts(0);
                userEntity.setIsLocked(false);
                userEntity.setLastLoginAttemptTime(LocalDateTime.now());
                userEntity = userRepo.save(userEntity);

                UserPrincipal user = beanMapper.map(userEntity, UserPrincipal.class);
                user.setLastLoginAttemptTime(lastLoginDateTime);
                // Only the first assigned role is used, here and in getAuthorities.
                String role = userEntity.getUserRoles().get(0).getRole().getName();
                user.setRole(role);
                auditLogService.logAuditInfo(UsernameAuthenticationProvider.class, "User = "+username + " with Role = "+role+" logged in successfully.",
                        Constants.EVENT.SEARCH.toString());
                String[] authorities = getAuthorities(userEntity);

                Authentication auth = new UsernamePasswordAuthenticationToken(user, password, AuthorityUtils.createAuthorityList(authorities));

                // Replaces any older entry for this username and restarts its 30-minute window.
                Object[] authDetails = { userEntity, auth, new Date().getTime() };
                whosLoggedIn.put(username, authDetails);
                return auth;
            }
        }
    }
    
    /**
     * Builds the authority names with the role at index 0, then one entry per permission from the
     * user service. Example: a role and two permissions give an array of length 3. A null or empty
     * list leaves just the role.
     */
    private String[] getAuthorities(UserEntity userEntity) {
        String role = userEntity.getUserRoles().get(0).getRole().getName();
        int authoritiesCount = 1;
        int authoritiesIndex = 0;
        List<UserPermissionDTO> userPermissionDTOs = userService.getPaylinkVTUserPreference(userEntity.getUserId());
        String[] authorities;
        if (userPermissionDTOs != null && !userPermissionDTOs.isEmpty()) {
            authoritiesCount += userPermissionDTOs.size();
            authorities = new String[authoritiesCount];
            authorities[authoritiesIndex] = role;
            for (UserPermissionDTO userPermissionDTO : userPermissionDTOs) {
                authoritiesIndex++;
                authorities[authoritiesIndex] = userPermissionDTO.getPermissionName();
            }
        } else {
            authorities = new String[authoritiesCount];
            authorities[authoritiesIndex] = userEntity.getUserRoles().get(0).getRole().getName();
        }
        
        return authorities;
    }

    /**
     * True while now is before the last attempt plus 30 minutes. Example: a last attempt at 10:00
     * gives true at 10:29 and false at exactly 10:30, since isAfter is strict.
     */
    private static boolean isUserLocked(LocalDateTime lastLoginAttemptTime) {
        LocalDateTime lockReleaseTime = lastLoginAttemptTime.plusMinutes(30);
        if (lockReleaseTime.isAfter(LocalDateTime.now())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Accepts every Authentication type, so authenticate reads the name and credentials from
        // any token offered and casts the credentials to String.
        return true;
    }

}
