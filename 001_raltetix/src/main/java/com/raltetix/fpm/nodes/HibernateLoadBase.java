/*
 * Abstract pipeline node that runs a configured Hibernate query and returns its result as an
 * iterator. The query text, its parameters and the session resource arrive through configuration
 * setters. Subclasses call executeQuery, which reads all three, so they must be set before it
 * runs. The output and exception connections are only stored here, for subclasses or the framework
 * to route results and failures.
 */
package com.raltetix.fpm.nodes;

import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.support.NodeSupport;
import com.raltetix.fpm.resources.Resource;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

public abstract class HibernateLoadBase<IN, T>
    extends NodeSupport
    implements NonTerminalNode, ExceptionNonTerminalNode<IN> {

    /**
     * Package-private, unlike the other fields, so code in this package can reach the session
     * resource directly.
     */
    Resource<Session> resource_;
    private String query_;
    private List<Object> parameters_;
    private OutputConnectable<? super Iterator<T>> nodeConnectedToOut_;
    private ExceptionOutputConnectable<? super IN> exceptionOut_;

    @ConfigParam
    public Resource<Session> getResource() {

        return resource_;
    }

    public void setResource(Resource<Session> resource) {

        resource_ = resource;
    }

    @ConfigParam(required = false, dynamic = true, group = "Query")
    public List<Object> getParameters() {

        return parameters_;
    }

    public void setParameters(List<Object> parameters) {

        parameters_ = parameters;
    }

    @ConfigParam(group = "Query", required = true, dynamic = true)
    public String getQuery() {

        return query_;
    }

    public void setQuery(String query) {

        query_ = query;
    }

    /**
     * The argument is never read. A null resource_ throws NullPointerException before any query is
     * built.
     */
    protected final Iterator<T> executeQuery(IN dummy) throws Exception {

        Session session = resource_.getCurrentInstance();

        Query q = session.createQuery(getQuery());

        if (parameters_ != null) {

            // Parameters are bound by name as par0, par1, ...
            for (int i = 0; i < parameters_.size(); i++) {

                // List values are bound as collections and everything else as single values. For
                // example, parameters [5, [1,2]] set par0 to 5 and par1 to the list 1,2.
                if (parameters_.get(i) instanceof List) {

                    q.setParameterList("par" + i, (List<?>) parameters_.get(i));
                }
                else {

                    q.setParameter("par" + i, parameters_.get(i));
                }
            }
        }

        return q.iterate();
    }

    public void connectNodeToOut(OutputConnectable<? super Iterator<T>> node) {

        nodeConnectedToOut_ = node;
    }

    public OutputConnectable<? super Iterator<T>> getNodeConnectedToOut() {

        return nodeConnectedToOut_;
    }

    public void connectNodeToException(ExceptionOutputConnectable<? super IN> node) {

        exceptionOut_ = node;
    }

    public ExceptionOutputConnectable<? super IN> getNodeConnectedToException() {

        return exceptionOut_;
    }
}
