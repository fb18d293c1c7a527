package eu.galriro.check;

import static eu.galriro.check.CheckTestUtils.assertSingleFinding;
import static eu.galriro.check.CheckTestUtils.runCheck;

import eu.galriro.check.framework.scanner.ELanguage;

import org.junit.jupiter.api.Test;

/**
 * Runs a PHP and a Rust check through the registry on small files with a known fault, which the
 * checks only find through the entities of the PHP and Rust shallow parsers, and expects the
 * findings at the faulty lines.
 */
class PhpRustCheckTest {

	/**
	 * The loop without initializer and update in a method of a class in a namespace, between inline
	 * HTML and an alternative-syntax if, is found; the complete loop around it and the foreach are not.
	 */
	@Test
	void phpForLoopShouldBeWhileLoop() throws Exception {
		String code = """
				<h1>Report</h1>
				<?php
				namespace App\\Report;

				use App\\Model\\Row;

				class Printer {
				    public function print(array $rows): void {
				        for ($i = 0; $i < count($rows); $i++) {
				            $j = 0;
				            for (; $j < $i;) {
				                $j++;
				            }
				        }
				        foreach ($rows as $row) { echo $row; }
				    }
				}
				if ($debug): ?>
				<p>for (; $x;) {}</p>
				<?php endif;
				""";
		assertSingleFinding(runCheck("cqse-for-loop-should-be-while-loop", "src/Printer.php", ELanguage.PHP, code, true),
				"`for` loop without initializer and update statements should be simplified to `while` loop", 11);
	}

	/**
	 * The self-assignment in the block of a closure within a match arm of an impl method is found;
	 * the field assignment and the local variables are not.
	 */
	@Test
	void rustAssignmentToItself() throws Exception {
		String code = """
				#[derive(Debug)]
				pub struct Counter { count: u32 }

				impl Counter {
				    pub fn update(&mut self, value: Option<u32>) {
				        let mut count = self.count;
				        match value {
				            Some(v) => {
				                let add = |n: u32| {
				                    count = count;
				                    n + 1
				                };
				                count = add(v);
				            }
				            None => count = 0,
				        }
				        self.count = count;
				    }
				}
				""";
		assertSingleFinding(runCheck("cqse-avoid-variable-assignment-to-itself", "src/counter.rs", ELanguage.RUST, code,
				true), "`count` is assigned to itself", 10);
	}
}
