/*
 * Looks up, in ReqTemplateToTaskTemplate, the id of the mapping that links a template task to a
 * request template. It works through one lazily created instance.
 */
package com.adventnet.servicedesk.tasks;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class TemplateTaskReqUtils {
	private static TemplateTaskReqUtils templateTaskReqUtils = null;

	public static synchronized TemplateTaskReqUtils getInstance() {
		if (templateTaskReqUtils == null) {
			templateTaskReqUtils = new TemplateTaskReqUtils();
		}
		return templateTaskReqUtils;
	}

	/** The id of the mapping of a template task to a request template, null when there is none. */
	public Long getMappingIDReqTask(Long taskTemplateId, Long requestTemplateId) throws Exception {
		Criteria crit = new Criteria(Column.getColumn("ReqTemplateToTaskTemplate", "TEMPLATE_TASKID"), taskTemplateId, 0);
		crit = crit.and(new Criteria(Column.getColumn("ReqTemplateToTaskTemplate", "TEMPLATEID"), requestTemplateId, 0));
		// Both ids are joined with and, so a mapping of the same template task under another
		// request template does not match.
		return (Long) DataAccessUtil.getInstance().get("ReqTemplateToTaskTemplate", crit).getFirstValue("ReqTemplateToTaskTemplate", "ID");
	}
}
