/*
 * Demo entry point that parses a JSON filter into an org.bson Document and prints each entry, and
 * whether it nests a Document, then tests two maps against a BSONQuery and runs
 * BSONQuery.checkData on a second filter.
 */
@file:JvmName("BSONQueryKt")

package gaf3.core.jpa.query

import org.bson.Document

fun main() {

  // Writing @ and swapping it for $ keeps Kotlin from reading $eq as a string template.
  val json = "{ \"name\": { \"@eq\": \"abc\" } }".replace('@', '$')
  val doc = Document.parse(json)

  doc.entries.forEach {
    println("${it.key}: ${it.value is Document}")
  }

  doc.entries.forEach {
    println("${it.key}: ${it.value}")
  }

  val query = BSONQuery.parse(json)
  val matches = query.matches(mapOf("name" to "xxx"))
  println(matches)
  val matches1 = query.matches(mapOf("name" to "abc"))
  println(matches1)


  val json2 = "{\"name\":\"ABC\",\"code\":\"@lt{111111111111111}\",\"sfzh\":\"@lte{22222222222222}\",\"bzkh\":\"@gt{33333333333}\",\"jrzjh\":\"@gte{44444444444}\",\"addr\":\"@ne{555555}\"}".replace('@', '$')

  println( BSONQuery.checkData(json2) )

}
