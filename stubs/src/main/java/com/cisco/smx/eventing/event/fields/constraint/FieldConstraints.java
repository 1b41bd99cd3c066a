// Stand-in for the eventing framework's FieldConstraints: the parsed terms of a filter, all of which a record must meet.
package com.cisco.smx.eventing.event.fields.constraint;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.fields.EvField;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * No terms match every record. A record without a term's field does not meet the term.
 */
public class FieldConstraints {

	enum Op {
		EQ("="), NE("!="), LT("<"), LE("<="), GT(">"), GE(">=");

		final String symbol;

		Op(String symbol) {
			this.symbol = symbol;
		}

		static Op of(String symbol) {
			for (Op op : values()) {
				if (op.symbol.equals(symbol)) {
					return op;
				}
			}
			throw new IllegalArgumentException("Unknown operator: " + symbol);
		}
	}

	/** FIELD OP VALUE. */
	static class Term {
		final long fieldId;
		final Op op;
		final String value;
		/** The value as a number, or null when it is not one. */
		final BigDecimal number;

		Term(long fieldId, Op op, String value) {
			this.fieldId = fieldId;
			this.op = op;
			this.value = value;
			BigDecimal n;
			try {
				n = new BigDecimal(value);
			} catch (NumberFormatException e) {
				n = null;
			}
			this.number = n;
		}
	}

	private final List<Term> terms = new ArrayList<Term>();
	private final boolean caseSensitive;

	FieldConstraints(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	void add(Term term) {
		terms.add(term);
	}

	public boolean matches(QueryRecord record) {
		for (Term term : terms) {
			EvField field = record.getField(term.fieldId);
			if (field == null || !meets(field, term)) {
				return false;
			}
		}
		return true;
	}

	private boolean meets(EvField field, Term term) {
		int c = compare(field, term);
		switch (term.op) {
		case EQ: return c == 0;
		case NE: return c != 0;
		case LT: return c < 0;
		case LE: return c <= 0;
		case GT: return c > 0;
		default: return c >= 0;
		}
	}

	/** Numbers compare as numbers, anything else as text. */
	private int compare(EvField field, Term term) {
		Object value = field.getValue();
		if (value instanceof Number && term.number != null) {
			try {
				return new BigDecimal(value.toString()).compareTo(term.number);
			} catch (NumberFormatException e) {
				// compared as text below
			}
		}
		String text = String.valueOf(field.getDisplayString());
		return caseSensitive ? text.compareTo(term.value) : text.compareToIgnoreCase(term.value);
	}
}
