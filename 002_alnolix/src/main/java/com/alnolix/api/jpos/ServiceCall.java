package com.alnolix.api.jpos;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.BaseService;

/**
 * One call of an extension control on the vendor interface of its service, with the checks and
 * wrapping of the served controls: only while open, only on a service that implements that
 * interface, a JposException passed on and anything else wrapped.
 */
interface ServiceCall<S> {

	Object call(S service) throws Exception;

	static <S> Object call(boolean bOpen, BaseService service, Class<S> type, ServiceCall<S> serviceCall)
		throws JposException {
		if (!bOpen) {
			throw new JposException(JposConst.JPOS_E_CLOSED, "Control not opened");
		}
		if (!type.isInstance(service)) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE,
				"Device Service does not implement " + type.getSimpleName());
		}
		try {
			return serviceCall.call(type.cast(service));
		} catch (JposException je) {
			throw je;
		} catch (Exception e) {
			throw new JposException(JposConst.JPOS_E_FAILURE, "Unhandled exception from Device Service", e);
		}
	}
}
