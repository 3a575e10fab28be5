/*
 * Converts Niagara unit name strings into cloud unit identifiers through one static lookup table
 * that is filled once when the class is initialized and is only read afterwards. A lookup has
 * three possible outcomes: a non-empty cloud name for a supported unit, an empty string for a unit
 * the table knows but cannot translate, or null for any text that is not a key. Callers therefore
 * have to treat "" and null as two separate outcomes.
 */
package com.norlaria.niagarasparkplugb.export;

import java.util.HashMap;
import java.util.Map;

/**
 * This class convert Niagara Unit Types into Niagara Cloud Unit Types.
 * Not all of Niagara unit types can be translated into Niagara Cloud as the set of supported
 * Units is not the same.
 */
public class NiagaraTwoCloudUnitConverter {
    /**
     * Double-brace initialization: an anonymous HashMap subclass whose instance initializer runs
     * every put below when the class is initialized. The final modifier only fixes the reference;
     * the map itself stays a mutable HashMap. Keys must match exactly, including case and spacing,
     * because HashMap compares them with String.equals.
     */
    private final static Map<String, String> UNITS_MAP = new HashMap<String, String>(){
        {
            // An empty-string value marks a Niagara unit that is listed but has no cloud
            // counterpart. For such a key, get returns "", not null, so the caller can tell it
            // apart from an unlisted unit.
            put("acre","");
            // Mapped entries mostly pluralize and hyphenate the Niagara name, as here where
            // "ampere" becomes "amperes". Some do more than that, so each value must be read from
            // its own entry rather than derived by a rule.
            put("ampere","amperes");
            put("ampere hour","");
            put("ampere seconds","ampere-seconds");
            put("ampere square meter","ampere-square-meters");
            put("ampere squared hours","ampere-square-hours");
            put("amperes per meter","amperes-per-meter");
            put("amperes per square meter","amperes-per-square-meter");
            put("atmosphere","");
            put("atmosphere differential","");
            put("bar","bars");
            // Most "differential" variants map to "", even when the base unit has a value. For
            // example, "bar" yields "bars" but "bar differential" yields "", so a differential
            // point never picks up the base unit's cloud name.
            put("bar differential","");
            put("becquerel","becquerels");
            // The digital information units, from bit and byte through their kilo, mega, giga and
            // tera forms and the per-second rates, all map to "" in this table.
            put("bit","");
            put("bits per second","");
            put("btu","btus");
            // Plural and singular spellings are separate keys with separate results. "btu per
            // pound" yields "btus-per-pound", while "btus per pound" below yields "", so the exact
            // Niagara spelling decides the outcome.
            put("btu per pound","btus-per-pound");
            put("btus per hour","btus-per-hour");
            put("btus per hour per square foot","");
            put("btus per pound","");
            put("btus per pound dry air","");
            put("btus per square foot","");
            put("byte","");
            put("bytes per second","");
            put("calorie","");
            put("calorie per gram","");
            put("candela","candelas");
            put("candelas per square meter","candelas-per-square-meter");
            put("candle power","");
            // The plain temperature name maps to the absolute scale, "degrees-celsius". The next
            // key, "celsius degrees", maps to the delta form, "delta-degrees-celsius". The
            // fahrenheit and kelvin pairs follow the same pattern.
            put("celsius","degrees-celsius");
            put("celsius degrees","delta-degrees-celsius");
            put("centimeter","centimeters");
            put("centimeters of mercury","centimeters-of-mercury");
            put("centimeters of mercury differential","");
            put("centimeters of water","centimeters-of-water");
            put("centimeters of water differential","");
            put("coulomb","");
            put("cubic centimeter","");
            put("cubic feet per day","cubic-feet-per-day");
            put("cubic feet per hour","cubic-feet-per-hour");
            put("cubic feet per minute","cubic-feet-per-minute");
            // Flow units normalized by a square root, such as this one and the per sqrt pascal
            // entries, all map to "".
            put("cubic feet per minute per sqrt inches of water","");
            put("cubic feet per second","cubic-feet-per-second");
            put("cubic foot","");
            put("cubic inch","");
            put("cubic meter","");
            put("cubic meters per day","cubic-meters-per-day");
            put("cubic meters per hour","cubic-meters-per-hour");
            put("cubic meters per hour per sqrt pascal","");
            put("cubic meters per minute","cubic-meters-per-minute");
            put("cubic meters per second","cubic-meters-per-second");
            put("cubic millimeter","");
            put("cubic yard","");
            put("cycles per hour","");
            put("cycles per minute","");
            put("day","days");
            // The decibel entries do not share one naming pattern. "db ampere" becomes
            // "decibels-a", "db milliVolt" and "db volt" gain a unit suffix, and "db microVolt"
            // has no equivalent. The mixed case in "milliVolt" is part of the key.
            put("db ampere","decibels-a");
            put("db microVolt","");
            put("db milliVolt","decibels-millivolt");
            put("db volt","decibels-volt");
            put("decatherms","");
            put("decibel","decibels");
            put("degree days celsius","degree-days-celsius");
            put("degree days fahrenheit","degree-days-fahrenheit");
            put("degrees angular","degrees-angular");
            put("degrees celsius per hour","degrees-celsius-per-hour");
            put("degrees celsius per minute","degrees-celsius-per-minute");
            put("degrees fahrenheit per hour","degrees-fahrenheit-per-hour");
            put("degrees fahrenheit per minute","degrees-fahrenheit-per-minute");
            put("degrees kelvin per hour","degrees-kelvin-per-hour");
            put("degrees kelvin per minute","");
            put("degrees kelvin per second","");
            put("degrees phase","degrees-phase");
            put("delta btus per pound","");
            put("delta kilojoules per kilogram","");
            // Among the currencies, only dollar (as "us-dollar") and euro have cloud names. Franc,
            // lira, peseta, rupee, won and yen all map to "".
            put("dollar","us-dollar");
            put("euro","euro");
            put("fahrenheit","degrees-fahrenheit");
            put("fahrenheit degrees","delta-degrees-fahrenheit");
            put("farad","farads");
            put("feet per minute","feet-per-minute");
            put("feet per second","feet-per-second");
            put("fluid ounce","");
            put("foot","");
            put("foot pounds per second","");
            // "footcandle" yields "" while "footcandles" on the next line yields "foot-candles",
            // which is another case where the singular and plural keys give different results.
            put("footcandle","");
            put("footcandles","foot-candles");
            put("formazin nephelometric unit","");
            put("franc","");
            put("gallon","");
            put("gallons per hour","");
            put("gallons per minute","");
            put("gallons per second","");
            put("gigabit","");
            put("gigabits per second","");
            put("gigabyte","");
            put("gigabytes per second","");
            put("gigajoule","gigajoules");
            put("gigawatt","");
            put("grain","");
            put("grains of water per pound of dry air","");
            put("grains per pound","");
            put("gram","grams");
            put("grams of water per kilogram dry air","grams-of-water-per-kilogram-dry-air");
            put("grams per cubic centimeter","grams-per-cubic-centimeter");
            put("grams per cubic meter","grams-per-cubic-meter");
            put("grams per gram","grams-per-gram");
            put("grams per kilogram","grams-per-kilogram");
            put("grams per liter","grams-per-liter");
            put("grams per milliliter","grams-per-milliliter");
            put("grams per minute","grams-per-minute");
            put("grams per second","grams-per-second");
            put("grams per square meter","grams-per-square-meter");
            // Some units keep the same text on both sides, such as "gray", "hertz" and "lux".
            // Their get still goes through the table, and the result equals the input.
            put("gray","gray");
            put("hectopascal","hectopascals");
            put("hectopascal differential","");
            put("henry","henrys");
            put("hertz","hertz");
            put("horsepower","horsepower");
            put("horsepower hour","");
            put("hour","hours");
            // "hundredths second" maps to "hundredths-seconds", whereas "tenths second" further
            // down maps to "".
            put("hundredths second","hundredths-seconds");
            put("imperial gallon","imperial-gallons");
            put("imperial gallons per hour","imperial-gallons-per-hour");
            put("imperial gallons per minute","imperial-gallons-per-minute");
            put("imperial gallons per second","imperial-gallons-per-second");
            put("inch","inches");
            put("inches of mercury","inches-of-mercury");
            put("inches of mercury differential","");
            put("inches of water","inches-of-water");
            put("inches of water differential","");
            put("joule","joules");
            put("joule second","joule-seconds");
            put("joules per cubic meter","joules-per-cubic-meter");
            // Per-kelvin energy units drop the word "degree" in the cloud name. Here "joules per
            // degree kelvin" becomes "joules-per-kelvin"; the kilojoule, megajoule, volts and
            // minutes variants do the same.
            put("joules per degree kelvin","joules-per-kelvin");
            put("joules per gram","");
            put("joules per hour","");
            put("joules per kilogram degree kelvin","joules-per-kilogram-kelvin");
            put("joules per kilogram dry air","joules-per-kilogram-dry-air");
            put("joules per kilogram","");
            put("joules per square meter","joules-per-square-meter");
            put("julian month","");
            put("kelvin","degrees-kelvin");
            put("kelvin degrees","delta-degrees-kelvin");
            put("kilobecquerel","kilobecquerels");
            put("kilobit","");
            put("kilobits per second","");
            put("kilobtu","kilo-btus");
            put("kilobtus per hour","kilo-btus-per-hour");
            put("kilobtus per hour per square foot","");
            put("kilobtus per square foot","");
            put("kilobyte","");
            put("kilobytes per second","");
            put("kilogram","kilograms");
            put("kilograms per cubic meter","kilograms-per-cubic-meter");
            put("kilograms per hour","kilograms-per-hour");
            put("kilograms per kilogram","kilograms-per-kilogram");
            put("kilograms per minute","kilograms-per-minute");
            put("kilograms per second","kilograms-per-second");
            put("kilograms per square meter","kilograms-per-square-meter");
            put("kilohertz","kilohertz");
            // Resistance prefixes are spelled out with a doubled vowel in the cloud name, so
            // "kilohm" gives "kiloohms" and "megohm" gives "megaohms".
            put("kilohm","kiloohms");
            put("kilojoule","kilojoules");
            // "kilojoule per kilogram" maps to "kilojoules-per-kilogram", but the plural key
            // "kilojoules per kilogram" maps to "". The two joule-per-kilogram keys behave the
            // same way.
            put("kilojoule per kilogram","kilojoules-per-kilogram");
            put("kilojoules per degree kelvin","kilojoules-per-kelvin");
            put("kilojoules per hour","");
            put("kilojoules per kilogram","");
            put("kilojoules per kilogram dry air","");
            put("kiloliter","");
            put("kilolux","");
            put("kilometer","kilometers");
            put("kilometers per hour","kilometers-per-hour");
            put("kilometers per second","");
            put("kilopascal","kilopascals");
            put("kilopascal differential","");
            put("kilovolt","kilovolts");
            put("kilovolt ampere","kilovolt-amperes");
            put("kilovolt ampere hour","kilovolt-ampere-hours");
            put("kilovolt ampere reactive","kilovolt-amperes-reactive");
            put("kilovolt ampere reactive hour","kilovolt-ampere-hours-reactive");
            put("kilowatt","kilowatts");
            put("kilowatt hour","kilowatt-hours");
            put("kilowatt hours per square foot","kilowatt-hours-per-square-foot");
            put("kilowatt hours per square meter","kilowatt-hours-per-square-meter");
            put("kilowatt reactive hour","kilowatt-hours-reactive");
            put("kilowatts per square foot","kilowatts-per-square-foot");
            put("kilowatts per square meter","kilowatts-per-square-meter");
            put("lira","");
            put("liter","liters");
            put("liters per hour","liters-per-hour");
            put("liters per minute","liters-per-minute");
            put("liters per second","liters-per-second");
            put("liters per second per sqrt pascal","");
            put("lumen","lumens");
            put("lumen per square foot","");
            put("lumen per square meter","");
            put("lux","lux");
            put("megabecquerel","megabecquerels");
            put("megabit","");
            put("megabits per second","");
            put("megabtu","mega-btus");
            put("megabyte","");
            put("megabytes per second","");
            put("megahertz","megahertz");
            put("megajoule","megajoules");
            put("megajoules per degree kelvin","megajoules-per-kelvin");
            put("megajoules per kilogram dry air","megajoules-per-kilogram-dry-air");
            put("megajoules per square foot","megajoules-per-square-foot");
            put("megajoules per square meter","megajoules-per-square-meter");
            put("megavolt","megavolts");
            put("megavolt ampere","megavolt-amperes");
            put("megavolt ampere hour","megavolt-ampere-hours");
            put("megavolt ampere reactive","megavolt-amperes-reactive");
            put("megavolt ampere reactive hour","megavolt-ampere-hours-reactive");
            // "megawatt" itself maps to "" while "megawatt hour" maps to "megawatt-hours", so a
            // unit's derived forms may translate even when the base unit does not.
            put("megawatt","");
            put("megawatt hour","megawatt-hours");
            put("megawatt hours per square foot","");
            put("megawatt hours per square meter","");
            put("megawatt reactive hour","");
            put("megawatts per square foot","");
            put("megawatts per square meter","");
            put("megohm","megaohms");
            put("meter","meters");
            put("meters per hour","meters-per-hour");
            put("meters per minute","meters-per-minute");
            put("meters per second","meters-per-second");
            put("meters per second squared","meters-per-second-squared");
            put("metric ton","metric-tons");
            put("metric tons per hour","metric-tons-per-hour");
            put("micrograms per cubic meter","micrograms-per-cubic-meter");
            put("micrograms per liter","micrograms-per-liter");
            put("microgray","microgray");
            put("micrometer","micrometers");
            put("microsecond","");
            put("microsiemens","microsiemens");
            put("microsievert","microsieverts");
            put("microsievert per hour","microsieverts-per-hour");
            put("mile","miles");
            put("miles per hour","miles-per-hour");
            put("milliampere","milliamperes");
            put("milliampere hour","");
            put("millibar","millibars");
            put("millibar differential","");
            put("milligram","milligrams");
            put("milligrams per cubic meter","milligrams-per-cubic-meter");
            put("milligrams per gram","milligrams-per-gram");
            put("milligrams per kilogram","milligrams-per-kilogram");
            put("milligrams per liter","milligrams-per-liter");
            put("milligray","milligray");
            put("millikelvin","");
            put("milliliter","milliliters");
            put("milliliters of water","");
            put("milliliters per hour","");
            put("milliliters per minute","");
            put("milliliters per second","milliliters-per-second");
            put("millimeter","millimeters");
            put("millimeters of mercury","millimeters-of-mercury");
            put("millimeters of mercury differential","");
            put("millimeters per minute","millimeters-per-minute");
            put("millimeters per second","millimeters-per-second");
            put("milliohm","milliohms");
            put("million standard cubic feet per day","million-standard-cubic-feet-per-day");
            put("million standard cubic feet per minute","million-standard-cubic-feet-per-minute");
            put("millirems","millirems");
            put("millirems per hour","millirems-per-hour");
            put("millisecond","milliseconds");
            put("millisiemens","millisiemens");
            put("millisievert","millisieverts");
            put("millivolt","millivolts");
            put("milliwatt","milliwatts");
            put("minute","minutes");
            put("minutes per degree kelvin","minutes-per-kelvin");
            // "moles percent" becomes the singular "mole-percent". The cloud side's own spelling
            // is kept rather than the Niagara wording.
            put("moles percent","mole-percent");
            put("nanograms per cubic meter","nanograms-per-cubic-meter");
            put("nanosecond","");
            put("nephelometric turbidity units","nephelometric-turbidity-unit");
            put("newton","newton");
            put("newton meter","newton-meters");
            put("newton second","newton-seconds");
            put("newtons per meter","newton-per-meter");
            put("newtons per meter st","");
            // This key is the four-letter text "null", not a null reference, and it yields "". A
            // real null argument is a different case: it finds no entry, so get returns null.
            put("null","");
            put("ohm","ohms");
            put("ohm meter","ohm-meters");
            put("ohm meter squared per meter","ohm-meter-squared-per-meter");
            put("ounce","ounces");
            put("parts per billion","parts-per-billion");
            put("parts per million","parts-per-million");
            put("parts per unit","");
            put("pascal","pascals");
            put("pascal differential","");
            put("pascal second","pascal-seconds");
            put("per hour","per-hour");
            // "per mile" maps to the cloud name "per-mille", taken as listed.
            put("per mile","per-mille");
            put("per minute","per-minute");
            put("per second","per-second");
            put("percent","percent");
            put("percent obscuration per foot","percent-obscuration-per-foot");
            put("percent obscuration per meter","percent-obscuration-per-meter");
            put("percent per degree celsius","");
            put("percent per degree fahrenheit","");
            put("percent per inch of water","");
            put("percent per pascal","");
            put("percent per second","percent-per-second");
            put("percent relative humidity","percent-relative-humidity");
            put("peseta","");
            // "pH" is a mixed-case key, so only that exact text matches. A lookup of "ph" or "PH"
            // returns null, not "ph".
            put("pH","ph");
            put("pint","");
            // "pound" maps to "pound-mass" but "pounds" maps to "". The flow keys "pounds per
            // hour", "pounds per minute" and "pounds per second" also map to pound-mass names.
            put("pound","pound-mass");
            put("pound force","pound-force");
            put("pounds","");
            put("pounds mass per day","pound-mass-per-day");
            put("pounds per hour","pound-mass-per-hour");
            put("pounds per minute","pound-mass-per-minute");
            put("pounds per second","pound-mass-per-second");
            // The pressure key "pounds per square inch" maps to the force form
            // "pounds-force-per-square-inch". Its differential and gauge variants map to "".
            put("pounds per square inch","pounds-force-per-square-inch");
            put("pounds per square inch differential","");
            put("pounds per square inch gauge","");
            put("power factor","power-factor");
            put("psi per degree fahrenheit","psi-per-degree-fahrenheit");
            put("quart","");
            put("radian","radians");
            put("radians per second","radians-per-second");
            put("radians per second squared","radians-per-second-squared");
            put("revolutions per minute","revolutions-per-minute");
            put("revolutions per second","");
            put("rupee","");
            put("second","seconds");
            put("short ton","short-tons");
            put("siemens","siemens");
            put("siemens per meter","siemens-per-meter");
            put("sievert","sieverts");
            put("square centimeter","square-centimeters");
            put("square foot","square-feet");
            put("square inch","square-inches");
            put("square kilometer","");
            put("square meter","square-meters");
            put("square meters per newton","square-meters-per-newton");
            put("square mile","");
            put("square millimeter","");
            put("square yard","");
            put("standard cubic feet per day","");
            put("steradian","");
            put("tenths second","");
            put("terabit","");
            put("terabits per second","");
            put("terabyte","");
            put("terabytes per second","");
            put("tesla","teslas");
            put("therm","therms");
            put("thousand cubic feet per day","thousand-cubic-feet-per-day");
            put("thousand standard cubic feet per day","thousand-standard-cubic-feet-per-day");
            put("tons refrigeration","tons-refrigeration");
            put("tons refrigeration hour","");
            put("torr","");
            put("torr differential","");
            put("volt","volts");
            put("volt ampere","volt-amperes");
            put("volt ampere hour","volt-ampere-hours");
            put("volt ampere reactive","volt-amperes-reactive");
            put("volt ampere reactive hour","volt-ampere-hours-reactive");
            put("volt squared hours","volt-square-hours");
            put("volts per degree kelvin","volts-per-kelvin");
            put("volts per meter","volts-per-meter");
            put("watt","watts");
            put("watt hour","watt-hours");
            put("watt hour per cubic meter","watt-hours-per-cubic-meter");
            put("watt hours per square foot","watt-hours-per-square-foot");
            put("watt hours per square meter","watt-hours-per-square-meter");
            put("watt reactive hour","watt-hours-reactive");
            put("watts per meter degree kelvin","watts-per-meter-per-kelvin");
            put("watts per square foot","watts-per-square-foot");
            put("watts per square meter","watts-per-square-meter");
            put("watts per square meter degree kelvin","watts-per-square-meter-degree-kelvin");
            put("weber","webers");
            put("week","weeks");
            put("won","");
            put("yard","");
            put("year","years");
            // Each put overwrites any earlier value for the same key, so adding a duplicate key
            // would silently replace the first entry. The alphabetical order here only affects
            // readability, since HashMap iteration order does not follow insertion order.
            put("yen","");
        }
    };

    /**
     * Return Cloud Unit Type equivalent to the Niagara Unit Types if there is one,
     * null for units not in the table.
     */
    public static String convertToCloudUnit(String unit) {
        // HashMap.get returns the stored value, or null when the key is absent. For example,
        // "celsius" returns "degrees-celsius", "acre" returns "", and "Celsius" returns null
        // because of case. A null argument also returns null, since HashMap accepts a null key for
        // lookup but none is stored here.
        return UNITS_MAP.get(unit);
    }
    

}
