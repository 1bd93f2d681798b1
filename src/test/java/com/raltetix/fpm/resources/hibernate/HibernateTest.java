/*
 * Exercises the Hibernate nodes against one process started once for the whole class. Two
 * ItemsNode heads feed HibernateSaveOutputNode and HibernateSaveOrUpdateOutputNode. A
 * HibernateInternalNode and an event-driven HibernateInputNode run parameterised queries, and each
 * result is collected into a list for the shared found_ recorder. The query helper reads the
 * database through a session of its own. Feeding nodes send failures to the default stopper, and
 * the tests expect a failing run to leave nothing saved. All tests share one database, so each
 * uses its own item names and filters its checks by them.
 */
package com.raltetix.fpm.resources.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.raltetix.fpm.TestRuntime;
import com.raltetix.fpm.TestRuntime.RecorderNode;
import com.raltetix.fpm.TestRuntime.TriggeredDomain;
import com.raltetix.fpm.events.jmx.JMXEvent;
import com.raltetix.fpm.events.jmx.JMXEventProducer;
import com.raltetix.fpm.nodes.HibernateLoadBase;
import com.raltetix.fpm.nodes.OutputConnectable;
import com.raltetix.fpm.nodes.input.HibernateInputNode;
import com.raltetix.fpm.nodes.internal.HibernateInternalNode;
import com.raltetix.fpm.nodes.internal.IteratorItemsCollectorNode;
import com.raltetix.fpm.nodes.internal.IteratorItemsCollectorNode.ListType;
import com.raltetix.fpm.nodes.output.HibernateSaveOrUpdateOutputNode;
import com.raltetix.fpm.nodes.output.HibernateSaveOutputNode;
import com.raltetix.fpm.nodes.support.InternalNodeSupport;
import com.raltetix.fpm.resources.HibernateResourcesManager;
import com.raltetix.fpm.resources.ResourcesManager;
import com.raltetix.fpm.resources.hibernate.Item.Status;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HibernateTest
{
	/** Hands on the given items, or one item per name of the user id; fails afterwards for a name "fail". */
	public static class ItemsNode extends InternalNodeSupport<JMXEvent>
	{
		/**
		 * Static so a test can put a prepared list into the running process, including a detached
		 * item or an object that is not an entity; tests reset it to null in finally so later runs
		 * build items from the user id again.
		 */
		static List<Item> given_;
		private OutputConnectable<? super List<Item>> out_;

		public void connectNodeToOut(OutputConnectable<? super List<Item>> node)
		{
			out_ = node;
		}

		@Override
		protected void processMessage(JMXEvent event) throws Exception
		{
			List<Item> items = new ArrayList<Item>();
			for (String name : event.getUserId().split(","))
				items.add(new Item(name));
			// The list is passed on before the check, so a name containing fail throws only after
			// the save node has received the items; the test expects that save undone.
			out_.process(given_ != null ? given_ : items);
			if (event.getUserId().contains("fail"))
				throw new IllegalStateException("failed after saving");
		}
	}

	private static TriggeredDomain domain_;
	private static JMXEventProducer query_;
	private static ItemsNode save_;
	private static ItemsNode saveOrUpdate_;
	private static HibernateInternalNode<JMXEvent, Item> internal_;
	private static RecorderNode found_;

	@SuppressWarnings("unchecked")
	@BeforeAll
	static void start() throws Exception
	{
		domain_ = TestRuntime.startTriggered("hibernate", (process, input) -> {
			HibernateResource db = new HibernateResource("db");
			db.setConfigFilePath("fpm-hibernate.cfg.xml");
			ResourcesManager.getInstance().addResource(db);
			found_ = TestRuntime.node(process, RecorderNode.class, "found");

			save_ = TestRuntime.node(process, ItemsNode.class, "items");
			HibernateSaveOutputNode save = TestRuntime.node(process, HibernateSaveOutputNode.class, "save");
			save.setDataSource(db);
			save.setFlushEvery(1);
			save_.connectNodeToOut(save);
			saveOrUpdate_ = TestRuntime.node(process, ItemsNode.class, "given");
			HibernateSaveOrUpdateOutputNode saveOrUpdate = TestRuntime.node(process, HibernateSaveOrUpdateOutputNode.class, "saveOrUpdate");
			saveOrUpdate.setDataSource(db);
			saveOrUpdate_.connectNodeToOut(saveOrUpdate);
			// Exceptions of both heads go to the default stopper; the tests rely on such a stop to
			// undo what the run saved.
			for (ItemsNode node : Arrays.asList(save_, saveOrUpdate_))
				node.connectNodeToException(process.getDefaultStopperNode());
			save.connectNodeToException(process.getDefaultStopperNode());

			internal_ = TestRuntime.node(process, HibernateInternalNode.class, "internal");
			internal_.setResource(db);
			// :par0 binds the first element of the parameters list, 'b%', so the query finds names
			// starting with b, ordered by name.
			internal_.setQuery("from Item where name like :par0 order by name");
			internal_.setParameters(Collections.<Object> singletonList("b%"));
			HibernateInputNode<JMXEvent, Item> inputNode = TestRuntime.node(process, HibernateInputNode.class, "inputNode");
			inputNode.setResource(db);
			inputNode.setQuery("select i from Item i where i.status = :par0 and i.name in (:par1)");
			// par0 binds an enum constant and par1 a whole list for the in clause, so only CLOSED
			// items named bob or dan match.
			inputNode.setParameters(Arrays.<Object> asList(Status.CLOSED, Arrays.asList("bob", "dan")));
			// The input node is not run directly; it listens to a command named query on the
			// domain, which the last test fires.
			query_ = ((TriggeredDomain) process.getApplicationDomain()).command("query");
			query_.addListener(inputNode);
			// Each query node gets its own collector, named after the node id, that gathers the
			// iterated results into an ArrayList for found_.
			for (HibernateLoadBase<JMXEvent, Item> query : Arrays.asList(internal_, inputNode))
			{
				IteratorItemsCollectorNode<Item> collector = TestRuntime.node(process, IteratorItemsCollectorNode.class, query.getId() + "Items");
				collector.setListType(ListType.ArrayList);
				query.connectNodeToOut(collector);
				query.connectNodeToException(process.getDefaultStopperNode());
				collector.connectNodeToOut(found_);
				collector.connectNodeToException(process.getDefaultStopperNode());
			}
		});
	}

	@AfterAll
	static void stop()
	{
		domain_.shutdown();
	}

	@SuppressWarnings("unchecked")
	private static List<Object> query(String hql) throws Exception
	{
		// Each call opens a session of its own and closes it afterwards, so the reads do not
		// depend on the session the process uses.
		Session session = HibernateResourcesManager.getInstance().getNewSession("db");
		try
		{
			return session.createQuery(hql).list();
		}
		finally
		{
			session.close();
		}
	}

	@Test
	void savedItemsAreThereAfterCommitAndGoneAfterRollback() throws Exception
	{
		// The second run contains fail, so ItemsNode throws after handing both its items to the
		// save node; the check expects anna and bea stored and neither carl nor fail.
		domain_.run(save_, "anna,bea");
		domain_.run(save_, "carl,fail");

		assertEquals(Arrays.asList("anna", "bea"), query("select name from Item where name in ('anna', 'bea', 'carl', 'fail') order by name"));
		// createdBy comes from Item.onSave, which stamps each item as it is saved.
		assertEquals(Arrays.asList("fpm"), query("select distinct createdBy from Item where name = 'anna'"));
	}

	@Test
	void saveOrUpdateUpdatesTheDetachedItemAndInsertsTheNewOne() throws Exception
	{
		domain_.run(save_, "dora");
		// Loaded through query, whose session is closed on return, so dora is detached when it is
		// handed to saveOrUpdate.
		Item dora = (Item) query("from Item where name = 'dora'").get(0);
		dora.setName("dorothy");
		Item eve = new Item("eve");
		ItemsNode.given_ = Arrays.asList(dora, eve);
		try
		{
			domain_.run(saveOrUpdate_, "given");
		}
		finally
		{
			ItemsNode.given_ = null;
		}

		assertEquals(Arrays.asList("dorothy", "eve"), query("select name from Item where name in ('dora', 'dorothy', 'eve') order by name"));
		// onUpdate ran once for the detached item, while eve was new and got stamped by onSave
		// instead.
		assertEquals(1, dora.updates_);
		assertEquals("fpm", eve.getCreatedBy());

		// a message that is not mapped fails the process, which saves nothing
		ItemsNode.given_ = (List) Arrays.asList(new Item("fred"), "unmapped");
		try
		{
			domain_.run(saveOrUpdate_, "given");
		}
		finally
		{
			ItemsNode.given_ = null;
		}
		assertEquals(Collections.emptyList(), query("from Item where name = 'fred'"));
	}

	@Test
	void deleteThroughAManagerSessionCallsTheListener() throws Exception
	{
		Session current = HibernateResourcesManager.getInstance().getResource("db");
		// getResource returns the same session on repeated calls; the next line releases it before
		// a separate new session is used.
		assertSame(current, HibernateResourcesManager.getInstance().getResource("db"));
		ResourcesManager.getInstance().getResource("db").releaseCurrentInstance();
		Session session = HibernateResourcesManager.getInstance().getNewSession("db");
		Item item = new Item("gone");
		session.save(item);
		// Saved and deleted in the same session; onDelete raises deletes_ to 1 and no row remains
		// after the commit.
		session.delete(item);
		session.getTransaction().commit();
		session.close();

		assertEquals(1, item.deletes_);
		assertEquals(Collections.emptyList(), query("from Item where name = 'gone'"));
	}

	@Test
	void internalNodeRunsItsQueryWithParametersAndHandsOnTheItems() throws Exception
	{
		domain_.run(save_, "bill,bob,zed");
		domain_.run(internal_, "query");

		List<?> found = (List<?>) found_.next();
		assertInstanceOf(ArrayList.class, found);
		List<String> names = new ArrayList<String>();
		for (Object item : found)
			names.add(((Item) item).getName());
		assertEquals(Arrays.asList("bill", "bob"), names.subList(0, 2));
	}

	@Test
	void inputNodeDrivenByAnEventQueriesWithAListParameterAndAnEnumColumn() throws Exception
	{
		Session session = HibernateResourcesManager.getInstance().getNewSession("db");
		Item dan = new Item("dan");
		dan.setStatus(Status.CLOSED);
		session.save(dan);
		Item nameless = new Item("nameless");
		nameless.setStatus(null);
		session.save(nameless);
		session.getTransaction().commit();
		session.close();

		// Firing the command runs the listening input node; among the saved items only dan is
		// CLOSED, while the others are ACTIVE or have no status.
		query_.fireEvent("query");

		List<?> found = (List<?>) found_.next();
		assertEquals(1, found.size());
		assertEquals(Status.CLOSED, ((Item) found.get(0)).getStatus());
		// Casting the column to string shows the enum is stored by its name.
		assertEquals(Arrays.asList("CLOSED"), query("select cast(i.status as string) from Item i where i.name = 'dan'"));
		// A null status is stored and read back as null, not as the ACTIVE the field starts with.
		assertNull(((Item) query("from Item where name = 'nameless'").get(0)).getStatus());
	}
}
