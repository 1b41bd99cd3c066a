/*
 * Holds a translator's settings bound from XML attributes and turns two of them into usable
 * objects. getKeyMaker creates a key maker from a configured class name. getInvalidValues parses a
 * comma-separated list into a set. Both return null when their attribute is absent or blank.
 */
package com.cisco.sensor.eventing.fields.xml;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlTranslator {
    @XmlAttribute(name = "hasReverseMap")
    public boolean hasReverseMap = true;

    @XmlAttribute(name = "name")
    public String name = null;

    @XmlAttribute(name = "keyMakerClass")
    public String keyMakerClass = null;

    @XmlAttribute(name = "invalidValues")
    public String invalidValues = null;

    public ICompositeKeyMaker getKeyMaker() {

        if (this.keyMakerClass == null || this.keyMakerClass.trim().isEmpty())
            return null;

        try {

            // Each call loads the class through this class's loader and creates a new instance
            // with its no-argument constructor.
            Class<?> clz = this.getClass().getClassLoader().loadClass(this.keyMakerClass);
            return (ICompositeKeyMaker) clz.newInstance();

        } catch (ClassNotFoundException e) {
            LogUtil.error(this.getClass().getName(), "Class not found: " + this.keyMakerClass, e);
        } catch (InstantiationException e) {
            LogUtil.error(this.getClass().getName(), "Error creating intance of class: " + this.keyMakerClass, e);
        } catch (IllegalAccessException e) {
            LogUtil.error(this.getClass().getName(), "Error accessing constructor of class: " + this.keyMakerClass, e);
        }

        // Reached only after one of the failures above has been logged, so callers see null.
        return null;

    }

    public Set<String> getInvalidValues() {

        if (this.invalidValues == null || this.invalidValues.trim().isEmpty())
            return null;

        // The separator also swallows whitespace around commas, so " a , b,a " gives the set {a,
        // b}, with the duplicate removed.
        return new HashSet<String>(Arrays.asList(this.invalidValues.trim().split("\\s*,\\s*")));

    }
}
