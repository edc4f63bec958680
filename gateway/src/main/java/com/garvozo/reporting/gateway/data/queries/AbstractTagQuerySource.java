/*
 * Turns a list of configured tag selections into two parallel lists, parsed historical tag paths
 * and their data key aliases, for tag history query sources that extend this class. Each tag path
 * and alias is an expression, evaluated against the report's execution and parse contexts before
 * use. Callers must run processTagPaths before reading the fields, since it is the only code here
 * that fills them and each call replaces them.
 */
package com.garvozo.reporting.gateway.data.queries;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.gateway.expressions.AbstractMultiLevelExpressionParseContext;
import com.garvozo.reporting.common.data.TagPathAliasObject;
import com.garvozo.reporting.gateway.api.ReportExecutionContext;
import com.garvozo.reporting.gateway.util.ExpressionUtil;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class  AbstractTagQuerySource {

    /**
     * Populated by {@link AbstractTagQuerySource#processTagPaths(List, boolean, ReportExecutionContext, AbstractMultiLevelExpressionParseContext, ReportExecutionContext.ReportLoggerEx)}
     */
    List<QualifiedPath>     paths;

    /**
     * Populated by {@link AbstractTagQuerySource#processTagPaths(List, boolean, ReportExecutionContext, AbstractMultiLevelExpressionParseContext, ReportExecutionContext.ReportLoggerEx)}
     */
    List<String>            aliases;


    /**
     * Populate {@link AbstractTagQuerySource#paths} and {@link AbstractTagQuerySource#aliases} from the selected tags list and useTstamp flag
     */
    protected void processTagPaths(List<TagPathAliasObject> selectedTags, boolean useTstamp, ReportExecutionContext execContext, AbstractMultiLevelExpressionParseContext parseContext, ReportExecutionContext.ReportLoggerEx log){

        // New lists are created on every call, so nothing from an earlier run carries over.
        paths = new LinkedList<>();
        aliases = new LinkedList<>();

        // With useTstamp, the alias list starts with the timestamp column name, so alias i+1
        // matches path i; with two tags, aliases holds three entries and paths holds two.
        if (useTstamp){
            aliases.add("t_stamp");
        }

        for (TagPathAliasObject selectedTag: selectedTags){
            String path = (String)ExpressionUtil.parseExp(selectedTag.getTagPath(), parseContext, execContext);
            // A blank expansion, or a path that does not parse, is logged and skipped without
            // adding an alias, which keeps the two lists in step.
            if (StringUtils.isNotBlank(path)) {
                QualifiedPath qPath = QualifiedPathUtils.toPathFromHistoricalString(path);
                if (qPath != null) {
                    paths.add(qPath);
                    aliases.add((String)ExpressionUtil.parseExp(selectedTag.getDataKeyAlias(), parseContext, execContext));
                    log.debugf("Added path %s and alias %s to tag hist query.", qPath, ExpressionUtil.parseExp(selectedTag.getDataKeyAlias(), parseContext, execContext));
                } else {
                    log.warnf("Could not get tag path from tag %s which expanded to %s", selectedTag.getTagPath(), path);
                }
            } else {
                log.warnf("Encountered blank tag path for alias %s", selectedTag.getDataKeyAlias());
            }
        }

    }

}
