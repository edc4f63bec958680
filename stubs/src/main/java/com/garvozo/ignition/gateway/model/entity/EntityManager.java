// Stand-in for the host's entity manager: holds the gateway status entity tree (served at GET /data/status).
package com.garvozo.ignition.gateway.model.entity;

public class EntityManager {

    private final Entity statusEntity = new EntityBuilder("Status").description("Gateway status").build();

    public Entity getStatusEntity() {
        return statusEntity;
    }
}
