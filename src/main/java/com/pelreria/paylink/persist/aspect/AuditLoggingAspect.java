/*
 * Attaches after-returning advice to Spring Data repository writes and to the audit service's
 * logAuditInfo, turning each completed call into AuditTrailEntity rows. Each advice checks the
 * first call argument and skips it when it is already an audit row. Otherwise it asks AuditLogUtil
 * to build the entries, with a SAVE or DELETE label or from the logAuditInfo arguments, and stores
 * them through AuditTrailRepo.saveAll only when the list is not empty.
 */
package com.pelreria.paylink.persist.aspect;

import com.pelreria.paylink.persist.entity.AuditTrailEntity;
import com.pelreria.paylink.persist.repo.AuditTrailRepo;
import com.pelreria.paylink.persist.util.AuditLogUtil;

import java.util.Iterator;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.AfterReturning;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Writes audit trail rows after repository save, saveAll, saveAndFlush and delete calls return
 * normally, and after logAuditInfo returns; a call that throws is never audited.
 */
@Aspect
@Component
public class AuditLoggingAspect {

	@Autowired
	private AuditTrailRepo auditTrailRepo;

	@Autowired
	private AuditLogUtil auditLogUtil;

	/**
	 * Entries are built from the value the repository returned, not from the argument, so they
	 * show the entity as saved; returning result does not change what the caller gets, since
	 * after-returning advice cannot replace the return value.
	 */
	@AfterReturning(value = "execution(* org.springframework.data.jpa.repository.JpaRepository.save(..)) || "
			+ "execution(* org.springframework.data.repository.CrudRepository.saveAll(..)) || "
			+ "execution(* org.springframework.data.jpa.repository.JpaRepository.saveAndFlush(..))", returning = "result")
	public Object auditLogOnSave(JoinPoint joinPoint, Object result) throws Throwable {

		Object[] args = joinPoint.getArgs();
		// Audit trail entries themselves are not audited
		if (!isAuditTrailArg(args[0])) {
			List<AuditTrailEntity> auditTrailEntities = auditLogUtil.getAuditLogEntires(result, "SAVE");
			if (!auditTrailEntities.isEmpty()) {
				// This save matches the saveAll pointcut again, but the check above stops
				// the aspect from auditing its own rows.
				auditTrailRepo.saveAll(auditTrailEntities);
			}
		}

		return result;
	}

	/**
	 * For a collection only the first element is checked: a list whose first item is an
	 * AuditTrailEntity counts as audit rows, and an empty list or one whose first item is anything
	 * else gives false.
	 */
	private boolean isAuditTrailArg(Object arg) {
		if (arg instanceof AuditTrailEntity) {
			return true;
		}
		if (arg instanceof Iterable) {
			Iterator<?> it = ((Iterable<?>) arg).iterator();
			return it.hasNext() && it.next() instanceof AuditTrailEntity;
		}
		return false;
	}

	@AfterReturning(value = "execution(* org.springframework.data.jpa.repository.JpaRepository.delete(..))", returning = "result")
	public void auditLogOnDelete(JoinPoint joinPoint, Object result) throws Throwable {
		
		// delete returns nothing, so the deleted entity is taken from the first argument instead
		// of from the result.
		Object[] args = joinPoint.getArgs();

		if (!(args[0] instanceof AuditTrailEntity)) {
			List<AuditTrailEntity> auditTrailEntities = auditLogUtil.getAuditLogEntires(args[0],
					"DELETE");
			if (!auditTrailEntities.isEmpty()) {
				auditTrailRepo.saveAll(auditTrailEntities);
			}
		}
	}

	@AfterReturning("execution(* com.pelreria.paylink.service.impl.AuditLogServiceImpl.logAuditInfo(..))")
	public void auditLogInfo(JoinPoint joinPoint) throws Throwable {

		Object[] args = joinPoint.getArgs();

		if (args.length > 0) {
			if(!(args[0] instanceof AuditTrailEntity)) {
				List<AuditTrailEntity> auditTrailEntities = auditLogUtil.insertAuditLog(args[0], args[1],
						args[2].toString());
				if (!auditTrailEntities.isEmpty()) {
					auditTrailRepo.saveAll(auditTrailEntities);
				}
			}
		}
	}
		
}
