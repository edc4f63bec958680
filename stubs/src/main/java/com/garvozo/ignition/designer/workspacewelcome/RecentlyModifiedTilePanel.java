// Stand-in for the host designer's home-tab "recently modified" row: tiles (thumbnail or icon and
// name) of the project's resources of a type, newest first; a click opens the resource. It is
// rebuilt when shown and when resources change.
package com.garvozo.ignition.designer.workspacewelcome;

import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceFilter;
import com.garvozo.ignition.common.resourcecollection.ResourceListener;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class RecentlyModifiedTilePanel extends JPanel {

    private static final int TILES = 8;
    private static final int TILE_SIZE = 120;

    private final DesignerContext context;
    private final ResourceType type;
    private final Function<Resource, Optional<BufferedImage>> thumbnail;
    private final Consumer<ResourcePath> opener;
    private final Icon placeholder;
    private final JPanel tiles = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));

    private final ResourceListener listener = new ResourceListener() {
        public void resourcesCreated(String p, List<ChangeOperation.CreateResourceOperation> ops) {
            SwingUtilities.invokeLater(RecentlyModifiedTilePanel.this::refresh);
        }

        public void resourcesModified(String p, List<ChangeOperation.ModifyResourceOperation> ops) {
        }

        public void resourcesDeleted(String p, List<ChangeOperation.DeleteResourceOperation> ops) {
            SwingUtilities.invokeLater(RecentlyModifiedTilePanel.this::refresh);
        }

        @Override
        public ResourceFilter getResourceFilter() {
            return ResourceFilter.newBuilder().addResourceType(type).build();
        }
    };

    public RecentlyModifiedTilePanel(DesignerContext context, ResourceType type, String title,
                                     Function<Resource, Optional<BufferedImage>> thumbnail,
                                     Consumer<ResourcePath> opener, Icon placeholder) {
        super(new BorderLayout(0, 6));
        this.context = context;
        this.type = type;
        this.thumbnail = thumbnail;
        this.opener = opener;
        this.placeholder = placeholder;
        add(new JLabel("Recently modified " + title), BorderLayout.NORTH);
        add(tiles, BorderLayout.CENTER);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        context.getProject().addResourceListener(listener);
        refresh();
    }

    @Override
    public void removeNotify() {
        context.getProject().removeResourceListener(listener);
        super.removeNotify();
    }

    private void refresh() {
        tiles.removeAll();
        context.getProject().getResourcesOfType(type).stream()
            .sorted(Comparator.comparingLong((Resource r) -> context.getProject().lastModified(r.getResourcePath()))
                .reversed())
            .limit(TILES)
            .forEach(r -> {
                Icon icon = thumbnail.apply(r)
                    .<Icon>map(img -> new ImageIcon(img.getScaledInstance(TILE_SIZE,
                        Math.max(1, img.getHeight() * TILE_SIZE / Math.max(1, img.getWidth())), Image.SCALE_SMOOTH)))
                    .orElse(placeholder);
                JButton tile = new JButton(r.getFolderPath(), icon);
                tile.setVerticalTextPosition(JButton.BOTTOM);
                tile.setHorizontalTextPosition(JButton.CENTER);
                tile.addActionListener(e -> opener.accept(r.getResourcePath()));
                tiles.add(tile);
            });
        tiles.revalidate();
        tiles.repaint();
    }
}
