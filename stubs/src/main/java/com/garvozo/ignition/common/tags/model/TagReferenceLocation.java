// Stand-in for the host platform's tag reference location: says where a tag read comes from
// (e.g. a report parameter), so tag use can be attributed. Implemented by value objects with
// equals, hashCode and toString.
package com.garvozo.ignition.common.tags.model;

public interface TagReferenceLocation {
}
