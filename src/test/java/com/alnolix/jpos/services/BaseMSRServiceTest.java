package com.alnolix.jpos.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jpos.config.simple.SimpleEntry;

import org.junit.Test;

public class BaseMSRServiceTest
{
	@Test
	public void autoDisableIsClearedWhenTheServiceOpensAgain() throws Exception
	{
		SimpleEntry entry = new SimpleEntry();
		entry.addProperty("productName", "i6550");
		entry.addProperty("productDescription", "MSR");
		BaseMSRService service = new BaseMSRService("msr", entry) {
			public void setDeviceEnabled(boolean b) {}
		};
		service.setOpenedStatus(true);
		service.setAutoDisable(true);
		assertTrue(service.getAutoDisable());
		service.setOpenedStatus(false);
		service.setOpenedStatus(true);
		assertFalse(service.getAutoDisable());
	}
}
