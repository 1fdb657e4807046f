/*
 * Checks isFilterAssgrp with one dimension listed as "5" and "6", under an empty condition map,
 * which means "in", and under notin.
 */
package kd.macc.cad.common.helper;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MfgfeeBillImportHelperTest {

	@Test
	void filtersByNotAmongAndMissingDimensions() {
		Map<String, List<String>> listed = Collections.singletonMap("dept", Arrays.asList("5", "6"));
		Map<String, String> notIn = Collections.singletonMap("dept", MfgfeeBillImportHelper.NOT_IN);
		Map<String, String> among = new HashMap<>();
		// Integer 5 matches "5" by string form, so with no condition the row is kept.
		assertFalse(MfgfeeBillImportHelper.isFilterAssgrp(Collections.singletonMap("dept", 5), listed, among));
		// The same match under notin filters the row, while 7 under notin is kept.
		assertTrue(MfgfeeBillImportHelper.isFilterAssgrp(Collections.singletonMap("dept", 5), listed, notIn));
		assertFalse(MfgfeeBillImportHelper.isFilterAssgrp(Collections.singletonMap("dept", 7), listed, notIn));
		// A missing dimension is never among the values, so it is filtered under "in" and kept
		// under notin.
		assertTrue(MfgfeeBillImportHelper.isFilterAssgrp(Collections.emptyMap(), listed, among));
		assertFalse(MfgfeeBillImportHelper.isFilterAssgrp(Collections.emptyMap(), listed, notIn));
	}
}
