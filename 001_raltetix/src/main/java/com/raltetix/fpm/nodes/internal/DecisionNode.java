/*
 * Routes each message unchanged to one of two outputs, chosen by a dynamic boolean condition that
 * is read when the message is processed. The true exit is ranked first among the node's
 * connections and the false exit second.
 */
package com.raltetix.fpm.nodes.internal;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.admin.config.annotations.NodeConnection;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.support.InternalNodeSupport;

@NodeBeautifier(description = "Decision Node",
        smallIcon = "../icons/decision_16.gif",
        largeIcon = "../icons/decision_32.gif",
        category = "Information Flow")
public class DecisionNode<IN extends Object> extends InternalNodeSupport<IN> {

    private OutputConnectable<? super IN> nodeOnTrue_;
    private OutputConnectable<? super IN> nodeOnFalse_;
    /**
     * Boxed, so an unset or null condition makes the unboxing in processMessage throw
     * NullPointerException.
     */
    private Boolean condition_;

    public DecisionNode() {
    }

     @Override
    public void processMessage(IN message) throws Exception {

        // Exactly one branch receives each message, and the message instance is passed through as
        // is.
        if (condition_) {
            nodeOnTrue_.process(message);
        } else {
            nodeOnFalse_.process(message);
        }

    }

    @ConfigParam(required=true, dynamic = true)
    public Boolean getCondition() {
        return condition_;
    }

    public void setCondition(Boolean condition)
            throws Exception {
        condition_ = condition;
    }

    /**
     * The value order=2 ranks this exit after the true exit, which carries order=1.
     */
    @NodeConnection(order=2)
    public OutputConnectable<? super IN> getNodeConnectedToFalse() {
        return nodeOnFalse_;
    }

    public void connectNodeToFalse(OutputConnectable<? super IN> nodeOnFalse) {

        this.nodeOnFalse_ = nodeOnFalse;
    }
    
    @NodeConnection(order=1)
    public OutputConnectable<? super IN> getNodeConnectedToTrue() {
        return nodeOnTrue_;
    }

    public void connectNodeToTrue(OutputConnectable<? super IN> nodeOnTrue) {

        this.nodeOnTrue_ = nodeOnTrue;
    }
    
}
