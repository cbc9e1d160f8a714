package ibox.pro.sdk.external.entities;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the entities: a wrapper over the JSON object it was built from.
 */
public abstract class AbstractEntity implements Serializable {

	private static final long serialVersionUID = 4395307514562209830L;

	/**
	 * JSONObject is not serializable, so the entity travels as its JSON text.
	 */
	private transient JSONObject json;

	public AbstractEntity(JSONObject json) {
		this.json = json;
	}

	public JSONObject getJSON() {
		return json;
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(json.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			json = new JSONObject((String) in.readObject());
		} catch (JSONException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}
}
