// Stand-in for the host platform's serialization delegate: how the XML serializer writes objects of one class. The
// stand-in serializer is java.beans.XMLEncoder, so a delegate answers the encoder's persistence delegate.
package com.garvozo.ignition.common.xmlserialization.serialization;

import java.beans.PersistenceDelegate;

public interface SerializationDelegate<T> {

    PersistenceDelegate getPersistenceDelegate();
}
