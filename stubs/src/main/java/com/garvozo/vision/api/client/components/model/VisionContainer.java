// Stand-in for the Vision module's container marker: a Swing container of a Vision window that holds components.
package com.garvozo.vision.api.client.components.model;

public interface VisionContainer {
}
