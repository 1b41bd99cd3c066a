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

	/** FIELD OP VALUE; with several values, = means any of them and != none of them. */
	static class Term {
		final String fieldName;
		final long fieldId;
		final Op op;
		final List<String> values;

		Term(String fieldName, long fieldId, Op op, List<String> values) {
			this.fieldName = fieldName;
			this.fieldId = fieldId;
			this.op = op;
			this.values = values;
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
		String text = String.valueOf(field.getDisplayString());
		if (term.op == Op.NE) {
			for (String value : term.values) {
				if (compare(field, text, value) == 0) {
					return false;
				}
			}
			return true;
		}
		for (String value : term.values) {
			int c = compare(field, text, value);
			boolean met;
			switch (term.op) {
			case EQ: met = c == 0; break;
			case LT: met = c < 0; break;
			case LE: met = c <= 0; break;
			case GT: met = c > 0; break;
			default: met = c >= 0; break;
			}
			if (met) {
				return true;
			}
		}
		return false;
	}

	/** Numbers compare as numbers, anything else as text. */
	private int compare(EvField field, String text, String value) {
		if (field.getValue() instanceof Number) {
			try {
				return new BigDecimal(field.getValue().toString()).compareTo(new BigDecimal(value));
			} catch (NumberFormatException e) {
				// compared as text below
			}
		}
		return caseSensitive ? text.compareTo(value) : text.compareToIgnoreCase(value);
	}
}
