/*
 * Exposes the page's controls to JSON as a typed JsonControl list under "data", while the
 * inherited untyped accessors are hidden from serialization.
 */
package net.obsavex.cloud.html;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class JsonPage extends HtmlPageControl {

	@JsonProperty("data")
	public List<JsonControl> getJsonControls() {
		// Returns a new list, so changes to it do not alter the page. Any stored control that is
		// not a JsonControl raises a RuntimeException.
		List<JsonControl> list = new ArrayList<JsonControl>(getValues().size());
		for (HtmlControl control : getValues()) {
			if (!(control instanceof JsonControl)) {
				throw new RuntimeException("代码错误，内部应该是JsonControl");
			}
			list.add((JsonControl) control);
		}
		return list;
	}

	public void setJsonControls(List<JsonControl> values) {
		List<HtmlControl> controlList = new ArrayList<HtmlControl>(values.size());
		controlList.addAll(values);
		super.setValues(controlList);
	}

	@Override
	@JsonIgnore
	public List<HtmlControl> getValues() {
		return super.getValues();
	}

	@Override
	@JsonIgnore
	public void setValues(List<HtmlControl> values) {
		super.setValues(values);
	}

}
