/*
 * Holds the settings that decide how exported point descriptors are named and which tags are
 * picked up. A name-type enum chooses between a BFormat pattern and a tag. The pattern, the tag
 * and a semicolon-separated tag filter are the other settings. When the name type changes,
 * changed() unlocks and shows the slot the chosen mode uses, then hides and locks the other one.
 * getFilteredTags reads the filter at each call and returns the tags of a given component whose
 * dictionary is listed.
 */
package com.norlaria.niagarasparkplugb.export;

import com.norlaria.niagarasparkplugb.enums.BSparkplugBPointDescriptorNameTypeEnum;
import com.norlaria.niagarasparkplugb.util.SparkplugBUtils;

import java.util.ArrayList;
import java.util.List;

import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.tag.Tag;
import javax.baja.tag.Tags;
import javax.baja.util.BFormat;

@NiagaraType
@NiagaraProperties({
        @NiagaraProperty(name = "pointDescriptorNameType", type = "BSparkplugBPointDescriptorNameTypeEnum", defaultValue = "BSparkplugBPointDescriptorNameTypeEnum.DEFAULT"),
        @NiagaraProperty(name = "pointDescriptorNameFormat", type = "BFormat", defaultValue = "BFormat.make(\"%parent.parent.name%_%displayName%\")"),
        @NiagaraProperty(name = "pointDescriptorNameTag", type = "String", defaultValue = "", flags = Flags.HIDDEN),
        @NiagaraProperty(name = "tagFilter", type = "String", defaultValue = "")
})

public class BSparkplugBPointDescriptorProperties extends BComponent {

	/* <editor-fold defaultstate="collapsed" desc="generated code [variable pointDescriptorNameType]"> */
	public static final Property pointDescriptorNameType = newProperty(0, BSparkplugBPointDescriptorNameTypeEnum.DEFAULT,
			null); //BSparkplugBPointDescriptorNameTypeEnum

	public BSparkplugBPointDescriptorNameTypeEnum getPointDescriptorNameType() {
		return (BSparkplugBPointDescriptorNameTypeEnum) get(pointDescriptorNameType);
	}

	public void setPointDescriptorNameType(BSparkplugBPointDescriptorNameTypeEnum v) {
		set(pointDescriptorNameType, v, null);
	}

	/* </editor-fold> */

	/* <editor-fold defaultstate="collapsed" desc="generated code [variable pointDescriptorNameFormat]"> */
	public static final Property pointDescriptorNameFormat = newProperty(0, BFormat.make("%parent.parent.name%_%displayName%"),
			null); //BFormat

	public BFormat getPointDescriptorNameFormat() {
		return (BFormat) get(pointDescriptorNameFormat);
	}

	public void setPointDescriptorNameFormat(BFormat v) {
		set(pointDescriptorNameFormat, v, null);
	}

	/* </editor-fold> */

	/* <editor-fold defaultstate="collapsed" desc="generated code [variable pointDescriptorNameTag]"> */
	public static final Property pointDescriptorNameTag = newProperty(Flags.HIDDEN, "",
			null); //String

	public String getPointDescriptorNameTag() {
		return getString(pointDescriptorNameTag);
	}

	public void setPointDescriptorNameTag(String v) {
		setString(pointDescriptorNameTag, v, null);
	}

	/* </editor-fold> */

	/* <editor-fold defaultstate="collapsed" desc="generated code [variable tagFilter]"> */
	public static final Property tagFilter = newProperty(0, "",
			null); //String

	public String getTagFilter() {
		return getString(tagFilter);
	}

	public void setTagFilter(String v) {
		setString(tagFilter, v, null);
	}

	/* </editor-fold> */

	//region Type
	@Override
	public Type getType() {
		return TYPE;
	}

	public static final Type TYPE = Sys.loadType(BSparkplugBPointDescriptorProperties.class);
	//endregion Type

	private static final String DESCRIPTOR_NAME_FORMAT_SLOT = "pointDescriptorNameFormat";
	// These names must equal the property names declared in the annotation, because changed()
	// resolves the slots by name through getSlot rather than through the static Property fields.
	private static final String DESCRIPTOR_NAME_TAG_SLOT = "pointDescriptorNameTag";

	@Override
	public void changed(Property p, Context cx) {
		// The superclass handling runs first, and only the name-type property triggers the flag
		// swap below.
		super.changed(p, cx);

		if (p == pointDescriptorNameType) {
			// name built from format, otherwise taken from tag
			if (getPointDescriptorNameType().getOrdinal() == BSparkplugBPointDescriptorNameTypeEnum.B_FORMAT) {
				// Clearing READONLY and HIDDEN with AND-NOT leaves every other flag already on the
				// slot untouched.
				setFlags(getSlot(DESCRIPTOR_NAME_FORMAT_SLOT), (getFlags(getSlot(DESCRIPTOR_NAME_FORMAT_SLOT)) & ~Flags.READONLY & ~Flags.HIDDEN));
				// The tag slot is both hidden and locked, so only the slot that matters in the
				// current mode is visible and editable.
				setFlags(getSlot(DESCRIPTOR_NAME_TAG_SLOT), getFlags(getSlot(DESCRIPTOR_NAME_TAG_SLOT)) | Flags.READONLY | Flags.HIDDEN);
			} else {
				// Mirror case: any mode other than B_FORMAT exposes the tag slot and hides and
				// locks the format slot.
				setFlags(getSlot(DESCRIPTOR_NAME_FORMAT_SLOT), (getFlags(getSlot(DESCRIPTOR_NAME_FORMAT_SLOT)) | Flags.READONLY | Flags.HIDDEN));
				setFlags(getSlot(DESCRIPTOR_NAME_TAG_SLOT), getFlags(getSlot(DESCRIPTOR_NAME_TAG_SLOT)) & ~Flags.READONLY & ~Flags.HIDDEN);
			}
			// Called only after both flag changes are applied, so it runs once with the final slot
			// state.
			SparkplugBUtils.refresh();
		}
	}

	// Each filter entry is compared by exact equality with the tag's dictionary. With filter
	// "a;b", a tag from dictionary "a" is returned and one from "c" is not.
	public List<Tag> getFilteredTags (BComponent point){
		Tags tagsOfComponent = point.tags();
		String[] listOfTags = getTagFilter().split(";");
		List<Tag> foundTags = new ArrayList<>();

		for (Tag tag : tagsOfComponent) {
			for (int i = 0; i < listOfTags.length; i++) {
				if (tag.getId().getDictionary().equals(listOfTags[i])) {
					// There is no break after a match, so a dictionary listed twice in the filter,
					// as in "a;a", adds the same tag twice.
					foundTags.add(tag);
				}
			}
		}
		return foundTags;
	}
}
