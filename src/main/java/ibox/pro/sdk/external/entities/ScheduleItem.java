package ibox.pro.sdk.external.entities;

import org.json.JSONObject;

/**
 * The schedule of a regular payment, built from the "Schedule" object of the server's answer.
 */
public class ScheduleItem extends AbstractEntity {

	private static final long serialVersionUID = -3127768129467305524L;

	public ScheduleItem(JSONObject json) {
		super(json);
	}
}
