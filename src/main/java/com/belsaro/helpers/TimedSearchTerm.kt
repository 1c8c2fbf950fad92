package com.belsaro.helpers

import java.sql.Timestamp

/**
 * A search term with the time its request was sent, to measure how long the search took.
 */
class TimedSearchTerm(val term: String, val timestamp: Timestamp)
