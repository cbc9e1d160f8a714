/*
 * Copies fields marked with SettingsField between objects, JSON and Android views by reflection.
 * loadFromJson and store(Object) each walk the runtime class and its superclasses down to Object,
 * reading or writing one JSON entry per annotated field, and setValue builds each entry with its
 * "value", "type", "options" and "description". bind adds one tagged row per field to a ViewGroup,
 * and store(ViewGroup) later reads those rows back into the same fields, so bind must run first.
 * Nested objects recurse in every direction, with lists handled only on the JSON side.
 */
package settings;

import android.content.Context;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.core.Globals;

public class AppSettings {
    /*
     * json field format: { "id" : { "description" : "", "options": "", "value": "", "type" : "" } }
     */
    private static final String DESCRIPTION_TAG = "description";
    /**
     * Keys of each per-field entry, shared by the writer (setValue) and the readers (loadFromJson,
     * bind's options parsing).
     */
    private static final String VALUE_TAG = "value";
    private static final String OPTIONS_TAG = "options";
    private static final String TYPE_TAG = "type";

    /**
     * Returns false on null input or malformed JSON instead of throwing.
     */
    public static boolean loadFromJson(Object o, String jsonString) {
	if (o == null || jsonString == null) {
	    return false;
	}
	try {
	    return loadFromJson(o, new JSONObject(jsonString));
	}
	catch (JSONException e) {
	    return false;
	}
    }

    /**
     * Returns true for any non-null pair, even when single fields fail: each failure is logged and
     * the loop goes on. A field is left unchanged when its name is absent or its entry has no
     * "value" key.
     */
    public static boolean loadFromJson(Object o, JSONObject json) {
	if (o == null || json == null) {
	    return false;
	}

	Class<?> c = o.getClass();
	while (c != Object.class) {
	    for (final Field f : c.getDeclaredFields()) {
		if (!f.isAnnotationPresent(SettingsField.class)) {
		    continue;
		}
		Class<?> fieldClass = f.getType();
		SettingsField annotation = f.getAnnotation(SettingsField.class);

		if (!json.has(annotation.name())) {
		    continue;
		}
		try {
		    JSONObject fj = json.getJSONObject(annotation.name());
		    if (!fj.has(VALUE_TAG)) {
			continue;
		    }
		    // Needed to read and write private fields.
		    f.setAccessible(true);

		    // load field
		    if (fieldClass == Integer.class || fieldClass == int.class) {
			f.set(o, fj.getInt(VALUE_TAG));
		    } else if (fieldClass == Long.class || fieldClass == long.class) {
			f.set(o, fj.getLong(VALUE_TAG));
		    } else if (fieldClass == Boolean.class || fieldClass == boolean.class) {
			f.set(o, fj.getBoolean(VALUE_TAG));
		    } else if (fieldClass == Byte.class || fieldClass == byte.class) {
			// Keeps the low 8 bits and narrows, so 300 becomes 300 & 0xFF = 44 and 200 becomes the
			// signed byte -56.
			f.set(o, (byte) (fj.getInt(VALUE_TAG) & 0x00FF));
		    } else if (String.class.isAssignableFrom(fieldClass)) {
			f.set(o, fj.getString(VALUE_TAG));
		    } else if (List.class.isAssignableFrom(fieldClass)) {
			// Elements are appended to the list the field already holds, so that list must exist;
			// a null list throws inside this try and is only logged.
			@SuppressWarnings("unchecked")
			List<Object> list = (List<Object>) f.get(o);
			JSONArray array = fj.getJSONArray(VALUE_TAG);
			for (int k = 0; k < array.length(); k++) {
			    JSONObject ljson = array.getJSONObject(k);
			    // Each array item is an object with its own "value" key, such as {"value": 5}, and
			    // the annotation's type picks how it is read. Any other type builds an element of
			    // elementClass with its no-argument constructor and loads it from the item; if
			    // that fails, only that item is skipped.
			    String type = annotation.type();
			    if ("int".equals(type)) {
				list.add(ljson.getInt(VALUE_TAG));
			    } else if ("long".equals(type)) {
				list.add(ljson.getLong(VALUE_TAG));
			    } else if ("bool".equals(type)) {
				list.add(ljson.getBoolean(VALUE_TAG));
			    } else if ("byte".equals(type)) {
				list.add((byte) (ljson.getInt(VALUE_TAG) & 0x00FF));
			    } else if ("string".equals(type)) {
				list.add(ljson.getString(VALUE_TAG));
			    } else {
				try {
				    Object instance = annotation.elementClass().newInstance();
				    loadFromJson(instance, ljson);
				    list.add(instance);
				} catch (Exception e) {
				    Log.e("RSCore", "Instance error", e);
				}
			    }
			}
		    } else if (Object.class.isAssignableFrom(fieldClass)) {
			// Loads into the instance already in the field rather than creating one; a null field
			// makes the recursive call return false at once.
			loadFromJson(f.get(o), fj.getJSONObject(VALUE_TAG));
		    }
		} catch (Exception e) {
		    Log.e("RSCore", "Load error " + c.getName() + "." + annotation.name(), e);
		}
	    }
	    c = c.getSuperclass();
	}
	return true;
    }

    /**
     * A null value yields an empty object, which loadFromJson later skips for lack of "value". The
     * type tag follows the value's runtime class, not the declared field type, and a non-zero
     * descrId is resolved to text through Globals.
     */
    private static JSONObject setValue(Object o, SettingsField annotation) throws JSONException {
	JSONObject result = new JSONObject();
	if (o != null) {
	    result.put(OPTIONS_TAG, annotation.options());
	    if (annotation.descrId() != 0) {
		result.put(DESCRIPTION_TAG, Globals.getInstance().getString(annotation.descrId()));
	    } else {
		result.put(DESCRIPTION_TAG, annotation.description());
	    }
	    Class<?> c = o.getClass();
	    if (c == Boolean.class || c == boolean.class) {
		result.put(VALUE_TAG, o);
		result.put(TYPE_TAG, "bool");
	    } else if (c == Integer.class || c == int.class) {
		result.put(VALUE_TAG, o);
		result.put(TYPE_TAG, "int");
	    } else if (c == Long.class || c == long.class) {
		result.put(VALUE_TAG, ((Long) o).longValue());
		result.put(TYPE_TAG, "long");
	    } else if (c == Byte.class || c == byte.class) {
		result.put(VALUE_TAG, ((Number) o).byteValue());
		result.put(TYPE_TAG, "byte");
	    } else if (String.class.isAssignableFrom(c)) {
		result.put(VALUE_TAG, o.toString());
		// A custom annotation type such as "password" replaces "string", so the UI hint survives a
		// round trip.
		if (annotation.type().isEmpty()) {
		    result.put(TYPE_TAG, "string");
		} else {
		    result.put(TYPE_TAG, annotation.type());
		}
	    } else if (List.class.isAssignableFrom(c)) {
		result.put(TYPE_TAG, "list");
		JSONArray a = new JSONArray();
		for (Object i : ((List<?>) o)) {
		    // Plain items carry their own "value", as loadFromJson reads them; element-class items are objects.
		    a.put(i instanceof Number || i instanceof Boolean || i instanceof String ? setValue(i, annotation) : store(i));
		}
		result.put(VALUE_TAG, a);
	    } else if (Object.class.isAssignableFrom(c)) {
		result.put(VALUE_TAG, store(o));
		result.put(TYPE_TAG, c.getName());
	    }
	}
	return result;
    }

    /**
     * Subclass fields are written first, so if a superclass field uses the same name, its later
     * put replaces the subclass entry. A null object gives an empty JSON object.
     */
    public static JSONObject store(Object o) {
	JSONObject result = new JSONObject();
	if (o == null) {
	    return result;
	}
	Class<?> c = o.getClass();
	while (c != Object.class) {
	    for (Field f : c.getDeclaredFields()) {
		if (!f.isAnnotationPresent(SettingsField.class)) {
		    continue;
		}
		try {
		    f.setAccessible(true);
		    SettingsField annotation = f.getAnnotation(SettingsField.class);
		    result.put(annotation.name(), setValue(f.get(o), annotation));
		} catch (Exception e) {
		    Log.e("RSCore", "Settings error ", e);
		}
	    }
	    c = c.getSuperclass();
	}
	return result;
    }

    /**
     * Top-level binding starts with no extra indent.
     */
    public static void bind(Object o, ViewGroup container) {
	bind(o, container, 0);
    }

    /**
     * Rows without an EditorInfo tag are ignored. An unparsable number or a wrong view type is
     * logged and the field keeps its old value.
     */
    public static void store(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View row = container.getChildAt(i);
            if (!(row.getTag() instanceof EditorInfo)) {
        	continue;
            }
            EditorInfo info = (EditorInfo) row.getTag();
            Class<?> valueType = info.f.getType();
            // bind puts the label at child 0 and the editor at child 1; rows with only a label
            // give null here.
            View editor = ((ViewGroup) row).getChildAt(1);
            try {
        	if (Integer.class == valueType || int.class == valueType) {
        	    if (editor instanceof Spinner) {
        		// The selected id is the item's "k" value from SelectionAdapter, not its position.
        		info.f.set(info.o, (int) ((Spinner) editor).getSelectedItemId());
        	    } else {
            		info.f.set(info.o, Integer.parseInt(((TextView) editor).getText().toString()));
        	    }
        	} else if (Boolean.class == valueType || boolean.class == valueType) {
        	    // Booleans have no editor; their CheckBox sits in the label slot.
        	    editor = ((ViewGroup) row).getChildAt(0);
        	    info.f.set(info.o, ((CheckBox) editor).isChecked());
        	} else if (String.class.isAssignableFrom(valueType)) {
                    info.f.set(info.o, ((TextView) editor).getText().toString());
        	} else if (editor instanceof ViewGroup) {
        	    // A nested object's child container is read recursively into that object's own
        	    // fields.
        	    store((ViewGroup) editor);
        	}
        	
            } catch (Exception e) {
        	Log.e("RSCore", "Error while reading " + info.o.getClass().getName() + "." + info.f.getName() + " from " + editor, e);
            }
        }
    }

    public static void bind(Object o, ViewGroup container, int indent) {
	if (o == null) {
	    return;
	}
	Class<?> c = o.getClass();
	Context context = container.getContext();
	
	// Insertion keeps fields sorted by order: a new field goes before the first one with a greater
	// order, so equal orders keep declaration order. Adding orders 5a, 1, 5b gives [1, 5a, 5b];
	// the default 0xFFFF puts unordered fields last.
	List<Field> fields = new ArrayList<Field>() {
	    @Override
	    public boolean add(Field e) {
		int order = e.getAnnotation(SettingsField.class).order();
		int i = 0;
		boolean done = false;
		while (!done && i < size()) {
		    done = order < get(i).getAnnotation(SettingsField.class).order();
		    if (!done) {
			i++;
		    }
		}
		add(i, e);
		return true;
	    }
	};
	while (c != Object.class) {
	    // Sorting holds within each class only, so subclass rows always come before superclass
	    // rows.
	    fields.clear();
	    for (final Field f : c.getDeclaredFields()) {
		if (f.isAnnotationPresent(SettingsField.class)) {
		    fields.add(f);
		}
	    }
	    for (final Field f : fields) {
		try {
		    f.setAccessible(true);
		    LinearLayout row = new LinearLayout(context);
		    // Each nesting level adds 4 to the left padding.
		    row.setPadding(indent + 6, 2, 6, 2);
		    row.setOrientation(LinearLayout.VERTICAL);
		    LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		    );
		    
		    SettingsField annotaion = f.getAnnotation(SettingsField.class);
		    TextView label = new TextView(context);
		    View editor = null;

		    // Links the row to its object and field so store(ViewGroup) can write back.
		    row.setTag(new EditorInfo(o, f));
		    
		    Class<?> fType = f.getType();
		    if (String.class.isAssignableFrom(fType)) {
			editor = new EditText(context);
			((EditText) editor).setText((String) f.get(o));
			// Unrecognised types keep the default text input.
			if (!annotaion.type().isEmpty()) {
			    if ("password".equals(annotaion.type())) {
				((EditText) editor).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			    } else if ("pin".equals(annotaion.type())) {
				((EditText) editor).setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
			    } else if ("uri".equals(annotaion.type())) {
				((EditText) editor).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
			    } else if ("email".equals(annotaion.type())) {
				((EditText) editor).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			    }
			}
		    } else if (Boolean.class == fType || boolean.class == fType) {
			label = new CheckBox(context);
			((CheckBox) label).setChecked((Boolean) f.get(o));
		    } else if (Integer.class == fType || int.class == fType) {
			// Options are expected as {"type":"list","value":[{"k":id,"v":text},...]}. When
			// options are set but are not a list, no editor is made and the row shows only the
			// label.
			if (!annotaion.options().isEmpty()) {
			    JSONObject options = new JSONObject(annotaion.options());
			    if (options.has(TYPE_TAG) && "list".equals(options.getString(TYPE_TAG))) {
				editor = new Spinner(context);
				SelectionAdapter adapter = new SelectionAdapter(context, options.getJSONArray(VALUE_TAG));
				((Spinner) editor).setAdapter(adapter);
				((Spinner) editor).setSelection(adapter.positionById((Integer) f.get(o)));
			    }
			} else {    
			    // Plain ints get a right-aligned numeric field.
			    editor = new EditText(context);
			    ((EditText) editor).setText(String.valueOf(f.get(o)));
			    ((EditText) editor).setGravity(Gravity.END);
			    ((EditText) editor).setInputType(InputType.TYPE_CLASS_NUMBER);
			}
		    } else if (Object.class.isAssignableFrom(fType)) {
			// The nested object's rows go into a hidden child container; tapping the highlighted
			// label toggles it.
			editor = new LinearLayout(context);
			((LinearLayout) editor).setOrientation(LinearLayout.VERTICAL);
			bind(f.get(o), (ViewGroup) editor, indent + 4);
			editor.setVisibility(View.GONE);
			
			label.setBackgroundColor(0xFF3AFF57);
			final View holder = editor;
			label.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick(View v) {
				if (holder.getVisibility() == View.VISIBLE) {
				    holder.setVisibility(View.GONE);
				} else {
				    holder.setVisibility(View.VISIBLE);
				}
			    }
			});
		    }
		    // The label text is the descrId resource if set, else the description, else the field
		    // name.
		    if (annotaion.descrId() != 0) {
			label.setText(annotaion.descrId());
		    } else if (annotaion.description().isEmpty()) {
			label.setText(annotaion.name());
		    } else {
			label.setText(annotaion.description());
		    }
		    label.setPadding(6, 6, 6, 6);
		    row.addView(label, rowParams);
		    if (editor != null) {
			row.addView(editor, rowParams);
		    }
		    // An exception in any earlier step skips this row, so the field gets no row for
		    // store(ViewGroup) to read.
		    container.addView(row);
		} catch (Exception e) {
		    Log.e("RSCore", "Build view ", e);
		}
	    }
	    c = c.getSuperclass();
	}
    }

    /**
     * Row tag pairing the owning object with the field its editor writes to.
     */
    private static class EditorInfo {
        private Object o;
        private Field f;
        public EditorInfo(Object o, Field f) {
            this.o = o;
            this.f = f;
        }
    }
    
    /**
     * Spinner adapter over JSON items of the form {"k": id, "v": text}.
     */
    private static class SelectionAdapter extends BaseAdapter{
	private JSONArray data;
	private LayoutInflater inflater;
	public SelectionAdapter(Context ctx, JSONArray data) {
	    this.data = data;
	    inflater = LayoutInflater.from(ctx);
	}
	@Override
	public int getCount() {
	    return data.length();
	}
	@Override
	public JSONObject getItem(int position) {
	    JSONObject object = null;
	    try {
		object = data.getJSONObject(position);
	    } catch (JSONException e) {
	    }
	    return object;
	
	}
	@Override
	public long getItemId(int position) {
	    // Falls back to the position when "k" is missing: for [{"k":7,"v":"A"},{"v":"B"}] the ids
	    // are 7 and 1.
	    long itemId = position;
	    try {
		JSONObject obj = getItem(position);
		
		itemId =  obj.getLong("k");
	    } catch (JSONException e) {
	    }
	    return itemId;
	}
	/**
	 * Linear scan; -1 when no item has the id.
	 */
	public int positionById(long id) {
	    for (int i = 0; i < getCount(); i++) {
		if (getItemId(i) == id) {
		    return i;
		}
	    }
	    return -1;
	}
	@Override
	public View getView(int position, View v, ViewGroup vg) {
	    if (v == null) {
		// Reuses the recycled view when given, else inflates the platform's simple spinner item,
		// and shows the item's "v" text.
		v = inflater.inflate(android.R.layout.simple_spinner_item, vg, false);
	    }
	    try {
		TextView tv = (TextView) v;
		JSONObject obj = getItem(position);
		tv.setText(obj.getString("v"));
	    } catch (JSONException e) {
	    }
	    return v;
	}
	 
    }
}
