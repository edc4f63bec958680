// Stand-in for the host platform's bean delegate that writes only the named properties of an object: either as the
// arguments of its constructor of those properties (constructorArguments true), or through their setters after the
// no-argument constructor (a property equal to a new object's is left out).
package com.garvozo.ignition.common.xmlserialization.serialization;

import java.beans.BeanInfo;
import java.beans.DefaultPersistenceDelegate;
import java.beans.Encoder;
import java.beans.Expression;
import java.beans.Introspector;
import java.beans.PersistenceDelegate;
import java.beans.PropertyDescriptor;
import java.beans.Statement;
import java.util.List;
import java.util.Objects;

public class DefaultObjectSerializationDelegate<T> implements SerializationDelegate<T> {

    private final boolean constructorArguments;
    private final List<String> properties;

    public DefaultObjectSerializationDelegate(boolean constructorArguments, String... properties) {
        this.constructorArguments = constructorArguments;
        this.properties = List.of(properties);
    }

    public DefaultObjectSerializationDelegate(String... properties) {
        this(false, properties);
    }

    @Override
    public PersistenceDelegate getPersistenceDelegate() {
        if (constructorArguments) {
            return new DefaultPersistenceDelegate(properties.toArray(new String[0]));
        }
        return new PersistenceDelegate() {
            @Override
            protected Expression instantiate(Object oldInstance, Encoder out) {
                return new Expression(oldInstance, oldInstance.getClass(), "new", new Object[0]);
            }

            @Override
            protected void initialize(Class<?> type, Object oldInstance, Object newInstance, Encoder out) {
                try {
                    BeanInfo info = Introspector.getBeanInfo(type);
                    for (PropertyDescriptor p : info.getPropertyDescriptors()) {
                        if (!properties.contains(p.getName()) || p.getReadMethod() == null
                            || p.getWriteMethod() == null) {
                            continue;
                        }
                        Expression oldGet = new Expression(oldInstance, p.getReadMethod().getName(), new Object[0]);
                        Expression newGet = new Expression(newInstance, p.getReadMethod().getName(), new Object[0]);
                        Object oldValue = oldGet.getValue();
                        Object newValue = newGet.getValue();
                        out.writeExpression(oldGet);
                        if (!Objects.equals(newValue, out.get(oldValue))) {
                            out.writeStatement(new Statement(oldInstance, p.getWriteMethod().getName(),
                                new Object[]{oldValue}));
                        }
                    }
                } catch (Exception e) {
                    out.getExceptionListener().exceptionThrown(e);
                }
            }
        };
    }
}
